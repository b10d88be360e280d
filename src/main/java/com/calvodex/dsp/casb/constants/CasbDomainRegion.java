package com.calvodex.dsp.casb.constants;

/**
 * This class contains the list of the regions where the Casb server is hosted.
 * The elements of this string represent the respective domain name of the Casb
 * server hosted in different regions.
 *
 */
public class CasbDomainRegion {

    public static final String US_DOMAIN = "us.cloud-service.example";
    public static final String EU_DOMAIN = "eu.cloud-service.example";
    public static final String AU_DOMAIN = "au.cloud-service.example";
    public static final String IN_DOMAIN = "in.cloud-service.example";
    public static final String JP_DOMAIN = "jp.cloud-service.example";
    public static final String NIC_DOMAIN = "nic.cloud-service.example";

}
