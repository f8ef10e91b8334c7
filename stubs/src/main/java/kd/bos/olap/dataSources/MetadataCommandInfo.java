// Stands in for the host platform: a command that creates, alters or drops metadata of a cube.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * The owner is the cube ("M1") for cube-wide metadata and "cube.dimension" ("M1.Entity") for members.
 */
public class MetadataCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private CommandTypes action;
    private String ownerUniqueName;
    private MetadataTypes metadataType;
    private String name;
    private String tagDefinitions;
    private final List<MetadataItem> items = new ArrayList<>();

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagDefinitions() {
        return tagDefinitions;
    }

    public void setTagDefinitions(String tagDefinitions) {
        this.tagDefinitions = tagDefinitions;
    }

    /** The metadata the command works on; the list may be added to. */
    public List<MetadataItem> getItems() {
        return items;
    }
}
