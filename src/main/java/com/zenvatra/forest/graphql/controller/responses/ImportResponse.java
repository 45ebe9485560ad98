/*
 * A mutable result of one import: the file name, the resulting id, an outcome with a status
 * message, and the validation messages. All fields start null, including the status.
 */
package com.zenvatra.forest.graphql.controller.responses;

/**
 * The outcome of importing one schema file.
 */
public class ImportResponse {

    public enum ImportStatus {
        SUCCESS, FAIL
    }

    private String filename;
    private String id;
    /**
     * Null until setStatus is called, so a check for FAIL alone would pass over a response that
     * was never filled.
     */
    private ImportStatus status;
    private String statusMessage;
    private ValidationMessages messages;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(ImportStatus status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public ValidationMessages getMessages() {
        return messages;
    }

    public void setMessages(ValidationMessages messages) {
        this.messages = messages;
    }
}
