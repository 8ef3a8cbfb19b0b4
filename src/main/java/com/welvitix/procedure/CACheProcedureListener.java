package com.welvitix.procedure;

import com.commonplatform.plugin.CalculatedProperties;

import java.util.Map;

/**
 * A listener for the events in a computational procedure.
 */
public interface CACheProcedureListener {

    /**
     * Invoked to indicate that a new procedure has been submitted.
     *
     * @param e the source procedure
     */
    void procedureSubmitted(CACheProcedure e);

    /**
     * Invoked to indicate that the procedure has been cancelled.
     *
     * @param e the source procedure
     */
    void procedureCancelled(CACheProcedure e);

    /**
     * Invoked to indicate that named procedure has been started.
     *
     * @param e the source procedure
     */
    void procedureStarted(CACheProcedure e);

    /**
     * Invoked when procedure provides a new chemical sample.
     *
     * @param e                   the source procedure
     * @param filePath            the path to the file.
     * @param partialResult       true, if the sample is a partial result
     * @param partialResultFailed true, if the partial result failed
     */
    void updateChemicalSample(CACheProcedure e, String filePath, boolean partialResult,
                              boolean partialResultFailed);

    /**
     * Invoked when a procedure status is changed.
     *
     * @param e the source procedure
     */
    void statusChanged(CACheProcedure e);

    /**
     * Invoked when procedure process issues an output line.
     *
     * @param msg the text of the line.
     */
    void handleOutput(String msg);

    /**
     * Invoked to indicate that named procedureState has finished normally.
     *
     * @param e the source procedure
     */
    void procedureFinished(CACheProcedure e);

    /**
     * Invoked in case procedureState has failed for some reason.
     * <p/>
     * The reason argument provides a textual explanation of why the failure
     * happened.
     *
     * @param e       the source procedure
     * @param reason  the textual description of why procedureState has failed.
     */
    void procedureFailed(CACheProcedure e, String reason);

    /**
     * Invoked in case procedureState has been detached.
     *
     * @param e the source procedure
     */
    void procedureDetached(CACheProcedure e);

    /**
     * Invoked to indicate that an output file of the procedure is being downloaded.
     *
     * @param current     the number of bytes transferred so far overall
     * @param total       the total number of bytes to transfer overall
     * @param fileName    the name of the transferred file
     * @param attempt     the download attempt number
     * @param fileCurrent the number of transferred bytes of this file
     * @param fileTotal   the total number of bytes of this file
     */
    void outputFileDownloading(long current, long total, String fileName, int attempt, long fileCurrent, long fileTotal);


    /**
     * Invoked when the procedure sends updated coordinates.
     *
     * @param coordinates the updated coordinates
     */
    void updatedCoordinates(Map<Integer, double[]> coordinates);

    /**
     * Invoked when properties have been calculated by the procedure.
     *
     * @param calcProperties the calculated properties
     */
    void propertiesCalculated(CalculatedProperties calcProperties);

}
