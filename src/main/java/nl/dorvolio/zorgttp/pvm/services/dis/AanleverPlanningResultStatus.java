package nl.dorvolio.zorgttp.pvm.services.dis;

/**
 * This enum represents the possible results of validate against aanleverPlanning.
 *
 */
public enum AanleverPlanningResultStatus {

    /** delivery of files was expected */
    EXPECTED,
    /** delivery of files was not expected */
    NOT_EXPECTED,
    /** call to aanleverPlanning webservice has resulted into a connection issue etc */
    TECHNICAL_PROBLEM,
    /** No internet available at all, we are offline, we can not reach services like aanleverplanning. */
    OFFLINE_PVM

}
