package com.melnelor.dcc.store.dto;

/**
 * Configuration of one store. The name keys the strategy's caches, the password is AES-256
 * ciphertext, and details is the store's own settings as JSON text.
 */
public class FileStoreConfigDTO {

    private String name;

    private String type;

    private String username;

    private String password;

    private String details;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
