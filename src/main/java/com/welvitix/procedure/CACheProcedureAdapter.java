/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it acts on
 * and inherits no-op behaviour for the rest. A method added to the listener interface without a
 * default body also needs an empty body here, or this class and its subclasses stop compiling.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.CalculatedProperties;

import java.util.Map;

/**
 * This class provides a dummy implementation of the CACheProcedureListener
 * interface, and is useful when only a subset of notifications are of interest
 * to the client.
 */
public class CACheProcedureAdapter implements CACheProcedureListener {

    @Override
    public void procedureSubmitted(CACheProcedure e) {
    }

    @Override
    public void procedureCancelled(CACheProcedure procedure) {
    }

    @Override
    public void procedureStarted(CACheProcedure e) {
    }

    @Override
    public void updateChemicalSample(CACheProcedure procedure, String path, boolean partialResult,
                                     boolean partialResultFailed) {
    }

    @Override
    public void statusChanged(CACheProcedure procedure) {
    }

    /**
     * handleOutput, outputFileDownloading, updatedCoordinates and propertiesCalculated receive no
     * procedure argument, so an adapter shared by several procedures cannot tell from these calls
     * which procedure sent them.
     */
    @Override
    public void handleOutput(String msg) {
    }

    @Override
    public void procedureFinished(CACheProcedure procedure) {
    }

    @Override
    public void procedureFailed(CACheProcedure procedure, String reason) {
    }

    @Override
    public void procedureDetached(CACheProcedure procedure) {
    }

    @Override
    public void outputFileDownloading(long current, long total, String fileName, int attempt, long fileCurrent,
                                      long fileTotal) {
    }

    @Override
    public void updatedCoordinates(Map<Integer, double[]> coordinates) {
    }

    @Override
    public void propertiesCalculated(CalculatedProperties calcProperties) {
    }

}
