/*
 * Maps each capability's versioned name to its implementation object for one part, so lookups work
 * either by Capability or by QVName. When two capabilities share a versioned name, the entry
 * written last during construction wins. Unknown names return null.
 */
package com.syvevio.nimble.core.types;

import com.syvevio.types.criteria.QVName;

import java.util.HashMap;
import java.util.Map;

public class SimpleEntity implements Entity {

    private Map<QVName,Object> capQVNameToImplementation = new HashMap<QVName,Object>();
    private Part part;
    
    public SimpleEntity(Part part, Map<Capability,Object> capabilityToImplementation) {
        this.part = part;
        for(Map.Entry<Capability,Object> entry : capabilityToImplementation.entrySet()) {
            capQVNameToImplementation.put(entry.getKey().getQVName(), entry.getValue());
        }
    }
    
    @Override
    public Object get(Capability cap) {
        return get(cap.getQVName());
    }

    @Override
    public Object get(QVName capQVName) {
        return capQVNameToImplementation.get(capQVName);
    }

    @Override
    public Part getPart() {
        return part;
    }
}
