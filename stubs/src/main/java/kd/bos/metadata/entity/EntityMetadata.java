// Stand-in for the platform's entity design metadata.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
