// Replacement for the shared payroll library's column of an entry grid: a field, or a group of columns.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryColumnContainer {
    private String key;
    private String caption;
    private boolean mustInput;
    private List<EntryColumnContainer> children = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<EntryColumnContainer> getChildren() {
        return children;
    }

    public void setChildren(List<EntryColumnContainer> children) {
        this.children = children;
    }
}
