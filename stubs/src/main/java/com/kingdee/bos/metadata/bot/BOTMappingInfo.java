// Stand-in for the host server's BOTP mapping metadata (plain, for running the connector here).
package com.kingdee.bos.metadata.bot;

import java.io.Serializable;
import java.util.Map;

import com.kingdee.bos.util.BOSUuid;

public class BOTMappingInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BOSUuid id;
    private final String name;
    private final String srcEntityName;
    private final String destEntityName;
    private final Map<String, String> fieldMappings;

    public BOTMappingInfo(BOSUuid id, String name, String srcEntityName, String destEntityName, Map<String, String> fieldMappings) {
        this.id = id;
        this.name = name;
        this.srcEntityName = srcEntityName;
        this.destEntityName = destEntityName;
        this.fieldMappings = fieldMappings;
    }

    public BOSUuid getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Full name of the source entity. */
    public String getSrcEntityName() {
        return srcEntityName;
    }

    /** Full name of the destination entity. */
    public String getDestEntityName() {
        return destEntityName;
    }

    /** Destination property name to source property name, in definition order. */
    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public String toString() {
        return name;
    }
}
