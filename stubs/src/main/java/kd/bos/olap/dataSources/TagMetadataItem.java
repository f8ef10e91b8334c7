// Stands in for the host platform: a tag of a dimension and the members a tag command binds it to or frees from it.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class TagMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    private List<String> members = new ArrayList<>();

    /** The tag's name, one of the dimension's tag definitions. */
    public TagMetadataItem(String name) {
        super(name);
    }

    /** The member numbers. */
    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members == null ? new ArrayList<>() : members;
    }
}
