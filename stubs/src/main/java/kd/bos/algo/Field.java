// Stand-in for the platform's field of a data set: its name and type.
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name, DataType type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
