/*
 * Declares a fixed set of named checkpoints: agent setup, sync steps, test-load steps, push steps
 * and a final threat sync; the enum gives them identity and a declaration order.
 */
package com.calvodex.dsp.casb.debugengine.tracker;

public enum FlowCheckPoints {
    
    AGENT_REQUIREMENTS          ,
    ACCESS_KEY_VALIDATION     ,
    REGISTER                            ,
    CHECK_VERSION                 ,
    
    /**
     * The sync and test-load groups use matching suffixes (CA, CK, AA, AB, POLICY_1, POLICY_2),
     * and test-load adds PAC.
     */
    SYNC_GENERAL                 ,
    SYNC_CA_CONF             ,
    SYNC_CA_FILE                ,
    SYNC_CK_FILE                ,
    SYNC_AA_FILE                ,
    SYNC_AB_FILE               ,
    SYNC_POLICY_1            ,
    SYNC_POLICY_2            ,
    
    TEST_LOAD_CA             ,
    TEST_LOAD_CK             ,
    TEST_LOAD_AA            ,
    TEST_LOAD_AB             ,
    TEST_LOAD_POLICY_1     ,
    TEST_LOAD_POLICY_2     ,
    TEST_LOAD_PAC              ,
    
    PUSH_MATCH_VERSION   ,
    PUSH_MEMORY                 ,
    
    SYNC_THREAT
}
