// Stand-in for the platform's answers to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** The answer's code, which names its button. */
    public int getValue() {
        return value;
    }
}
