/*
 * Enumerates the keys of the policy configuration and maps strings back to them.
 */
package com.calvodex.dsp.casb.constants.enumeration;

/**
 * Keys used in the policy JSON configuration; {@link #key()} gives the lowercase key name.
 */
public enum PolicyConfKey {

  POLICY,
  DOMAIN_FILTER,
  REQUEST_FILTER,
  REQUEST_CONTENT_FILTER,
  RESPONSE_FILTER,
  RESPONSE_CONTENT_FILTER,
  ACTIONS_LIST,
  ACTION,
  DIRECT,
  GROUP,
  CONDITION,
  OPERATION_TYPE,
  OPERATION,
  FIELDNAME,
  FIELDVALUE,
  NAME,
  CUSTOMER_POLICY_NAME,
  VALUE,
  ACTION_PARAM,
  IS_ENABLED,
  IS_NULL_ALLOWED,
  POLICY_CATEGORY,
  NO_OF_CHUNK_TO_SEARCH,
  ;

  public String key() {
    return name().toLowerCase();
  }

  /**
   * Case-insensitive, so action_param gives ACTION_PARAM; unlike PolicyActionEnums.getAction it
   * throws rather than returning null for an unknown or null key.
   */
  public static PolicyConfKey getKey(final String confKey) throws Exception {
    for (final PolicyConfKey enumValue : values()) {
      if (enumValue.name().equalsIgnoreCase(confKey)) {
        return enumValue;
      }
    }
    throw new Exception("Invalid Policy Conf Key : " + confKey);
  }

}
