/*
 * Marks or unmarks every object in a list at once and sets MtpInterface's selection count to
 * match, either the list size or zero.
 */
package com.sybenex.mtpexplorer;

import java.util.Iterator;
import java.util.List;

public class SelectionManager {

    public static void selectAll(List<ObjectInterface> objectList) {
        markAllObject(objectList, true);
    }

    public static void clearSelection(List<ObjectInterface> objectList) {
        markAllObject(objectList, false);
    }

    private static void markAllObject(List<ObjectInterface> objectList, boolean marked) {
        Iterator<ObjectInterface> iterator = objectList.iterator();
        while (iterator.hasNext()) {
            markObject(iterator.next(), marked);
        }

        if (marked) {
            // Counts every object in the list, so a list of 5 sets the count to 5 however many
            // were marked before.
            MtpInterface.getInstance().setSelectObjectCount(objectList.size());
        }
        else {
            MtpInterface.getInstance().setSelectObjectCount(0);
        }
    }

    private static void markObject(ObjectInterface object, boolean marked) {
        object.setMarked(marked);
        if (object.getCheckBox() != null) {
            // Rows not on screen are skipped, and the adapter applies the object's mark when that
            // row is next bound.
            if (!object.getCheckBox().isShown()) {
                return;
            }
            object.getCheckBox().setChecked(marked);
        }
    }
}
