package com.melnelor.dcc.store;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A file store. It is configured with a FileStoreConfigDTO, then uploads, downloads, deletes and
 * checks files, and may keep descriptions of them.
 */
public interface FileStoreStrategy {

    void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig);

    boolean isSupportSaveDescription();

    void saveDescription(Map<String, Object> description) throws Exception;

    void saveDescription(Map<String, Object> find,
            Map<String, Object> description) throws Exception;

    Map getDescription(Map<String, Object> find) throws Exception;

    void closeAll();

    /**
     * @return the id under which the file is stored
     */
    String uploadFile(String path, InputStream input) throws Exception;

    String uploadFile(String path, File file) throws Exception;

    String uploadFile(String path, InputStream input,
            Map<String, Object> outputParam) throws Exception;

    String uploadFile(String path, File file,
            Map<String, Object> outputParam) throws Exception;

    boolean downLoadFile(String path, OutputStream out) throws Exception;

    boolean delete(String path) throws Exception;

    boolean isLive();

    boolean isExist(String path) throws Exception;
}
