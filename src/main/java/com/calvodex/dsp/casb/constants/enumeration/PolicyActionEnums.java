/*
 * Names the actions a policy can carry and orders action lists two ways: getSortComparator by
 * declaration position, and sort by a fixed order that applies only when a list contains
 * SHADOW_FILE_UPLOAD.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.gateway.policy.obj.PolicyAction;

import java.util.Comparator;
import java.util.List;

public enum PolicyActionEnums
{

    BLOCK,
    PARSE_FILE_NAME,
    TAG_REQUEST_AS,
    TAG_FILE_UPLOAD,
    SWITCH_THREAD_GROUP,
    LOGIN_CONTROL,
    MESSAGE_CONTROL,
    MAIL_CONTROL,
    TAG_FILE_DOWNLOAD,
    FILE_DOWNLOAD_CONTROL,
    SHADOW_FILE_UPLOAD,
    REMOVE_RESPONSE_ENCODING,
    ;
    
   /**
    * Lowercase constant name, so TAG_REQUEST_AS gives tag_request_as.
    */
   public String key()
   {
       return name().toLowerCase();
   }

    /**
     * Case-insensitive match on the constant name; an unknown or null string gives null.
     */
    public static PolicyActionEnums getAction(String policyActionStr) {
        for(PolicyActionEnums policyAction: PolicyActionEnums.values()) {
            if(policyAction.name().equalsIgnoreCase(policyActionStr)) {
                return policyAction;
            }
        }
        return null;
    }

    /**
     * Reordering the constants above changes this order.
     */
    public static Comparator<PolicyAction> getSortComparator() {
        return Comparator.comparingInt(policyAction -> policyAction.action().ordinal());
    }

    public static void sort(List<PolicyAction> actionsList) {
        PolicyActionSorter.sort(actionsList);
    }

    private enum PolicyActionSorter {
        SHADOW_FILE_UPLOAD(List.of(REMOVE_RESPONSE_ENCODING, PARSE_FILE_NAME, PolicyActionEnums.SHADOW_FILE_UPLOAD, TAG_REQUEST_AS, TAG_FILE_UPLOAD));

        List<PolicyActionEnums> sortOrder;
        PolicyActionSorter(List<PolicyActionEnums> sortOrder) {
            this.sortOrder = sortOrder;
        }

        /**
         * Rearranges the list in place, so it must be mutable; a list with no matching sorter is
         * left unchanged.
         */
        public static void sort(List<PolicyAction> actionsList) {
            PolicyActionSorter actionSorter = null;
            for(PolicyActionSorter sortActionKey:PolicyActionSorter.values()) {
                if(actionsList.stream().anyMatch(policyAction -> policyAction.action().name().equals(sortActionKey.name()))) {
                    actionSorter = sortActionKey;
                    break;
                }
            }
            if(actionSorter == null) {
                //no specific sort key found for the list in enum. so no sort needed
                return;
            }
            // lastSortedIndex points at the most recently placed action; only the first occurrence
            // of each listed action is placed, and actions not in sortOrder keep their places
            // apart from shifts.
            int lastSortedIndex = -1;
            for (int i = 0; i < actionSorter.sortOrder.size(); i++) {
                for (int j = 0; j < actionsList.size(); j++) {
                    if (!actionsList.get(j).action().name().equals(actionSorter.sortOrder.get(i).name())) {
                        continue;
                    }

                    // In the else branch j is below lastSortedIndex, so removing j shifts the last
                    // placed action down one and inserting at lastSortedIndex puts the moved
                    // action right after it: [TAG_REQUEST_AS, PARSE_FILE_NAME] becomes
                    // [PARSE_FILE_NAME, TAG_REQUEST_AS] with the index unchanged.
                    if (lastSortedIndex < j) {
                        //the index is already in correct order. no need to rearrange
                        //update the last sorted index
                        lastSortedIndex = j;
                    } else {
                        //remove the action from current position
                        PolicyAction action = actionsList.remove(j);
                        //and place it in its position
                        actionsList.add(lastSortedIndex, action);
                    }
                    break;
                }
            }

        }
    }


}
