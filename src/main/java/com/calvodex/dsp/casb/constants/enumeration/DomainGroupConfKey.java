package com.calvodex.dsp.casb.constants.enumeration;

/**
 * Tag and attribute names of the domain group XML files; {@link #key()} gives the lowercase name.
 */
public enum DomainGroupConfKey {

  VENDOR,
  CLOUDAPP,
  NAME,
  ;

  public String key() {
    return name().toLowerCase();
  }

}
