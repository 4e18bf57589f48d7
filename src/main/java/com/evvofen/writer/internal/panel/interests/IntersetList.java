/*
 * Holds a category label, a change flag and a Vector of interest objects, which callers may also
 * reach directly through the public field. Removal by id finds the first entry with a matching id,
 * removes it by position and notifies the InterestManager singleton. Position lookups return null,
 * and position removals do nothing, for an index outside the list.
 */
package com.evvofen.writer.internal.panel.interests;

import java.util.List;
import java.util.Vector;

/**
 * A list of recommended interests
 */
public class IntersetList {

    public List<IntersetObject> intersetObjectList = null;
    public boolean hasChanged = false;
    public String catagory;

    public IntersetList(String aCategory) {
        super();

        this.catagory = aCategory;
        // Vector synchronizes each single add, remove or get call, though a loop over it is not
        // atomic.
        intersetObjectList = new Vector<IntersetObject>();
    }

    public void addInterestObject(IntersetObject aObject) {
        intersetObjectList.add(aObject);
    }

    /**
     * Returns the removed entry's index, or -1 for a null id or an empty list. With no match it
     * returns the last index; a three-item list yields 2. Every entry's interestId must be
     * non-null.
     */
    public int removeInterestObjectById(String aId) {
        if (aId == null) {
            return -1;
        }

        int i2 = -1;
        for (IntersetObject lObj : intersetObjectList) {
            i2++;
            if (lObj.interestId.equals(aId)) {
                removeInterestObjectByLocation(i2);
                // Leaving right after the removal is required, because continuing the for-each
                // over the modified Vector would throw ConcurrentModificationException.
                break;
            }
        }

        return i2;
    }

    public void removeInterestObjectByLocation(int aI) {
        if (aI >= 0 && aI < intersetObjectList.size()) {
            IntersetObject lRemoved = intersetObjectList.remove(aI);

            if (lRemoved != null) {
                InterestManager.getInstance().onInterestObjectRemoved(lRemoved);
            }
        }
    }

    public IntersetObject getIntersetObjectByLocation(int aI) {
        if (aI >= 0 && aI < intersetObjectList.size()) {
            return intersetObjectList.get(aI);
        }

        return null;
    }
}
