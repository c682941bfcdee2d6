// Stand-in for the platform's sides of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
