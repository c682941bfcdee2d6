// Stand-in for the platform's main entity type: the head of a bill, base data or form.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
