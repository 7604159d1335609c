/*
 * Base for the file store strategies: it holds the store configuration, gives description hooks
 * that do nothing unless a subclass takes them over, and adapts the uploadFile overloads to one
 * another. The key-based saveDescription and getDescription wrap a key name and value into a
 * one-entry find map before delegating. uploadFile with a File opens a stream and hands it to the
 * subclass's uploadFile(path, InputStream). The overloads that take an output map first record the
 * configured store type under "type", so a configuration must be set before they are called with a
 * non-null map.
 */
package com.melnelor.dcc.store;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStoreStrategy implements FileStoreStrategy {

    
    //store 配置
    protected FileStoreConfigDTO fileStoreConfig;

    
    /**
     * @return the fileStoreConfig
     */
    public FileStoreConfigDTO getFileStoreConfig() {
        return fileStoreConfig;
    }

    
    /**
     * @param fileStoreConfig the fileStoreConfig to set
     */
    @Override
    public void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig) {
        this.fileStoreConfig = fileStoreConfig;
    }

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#isSupportSaveDescription()
     */
    @Override
    public boolean isSupportSaveDescription() {
        // Returning false makes the description methods here return without doing anything.
        return false;
    }

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#saveDescription(java.util.Map)
     */
    @Override
    public void saveDescription(Map<String, Object> description)
            throws Exception {
        // With the default false this returns at once; a subclass that reports true but does not
        // override this method gets this exception instead.
        if(isSupportSaveDescription()) 
            throw new Exception("This method is not implemented! [saveDescription]");
        return;
    }

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#saveDescription(java.util.Map, java.util.Map)
     */
    @Override
    public void saveDescription(Map<String, Object> find,
            Map<String, Object> description) throws Exception {
        if(isSupportSaveDescription()) 
            throw new Exception("This method is not implemented! [saveDescription]");
        return;
    }
    
    /**
     * A null or empty key name or a null key value falls back to the one-argument form; otherwise
     * ("id", 7) becomes the find map {id=7}.
     */
    public void saveDescription(String primaryKeyName,
            Object primaryKeyValue, Map<String, Object> description) throws Exception {
        if(primaryKeyName == null || primaryKeyName.length() <= 0 || primaryKeyValue == null ) {
            saveDescription(description);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(primaryKeyName, primaryKeyValue);
            saveDescription(map, description);
        }
    }


    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#getDescription(java.util.Map)
     */
    @Override
    public Map getDescription(Map<String, Object> find) throws Exception {
        if(isSupportSaveDescription()) 
            throw new Exception("This method is not implemented! [getDescription]");
        return null;
    }
    
    
    /**
     * Returns null when the key name or value is missing, without calling getDescription(Map);
     * otherwise the key is wrapped into a one-entry find map.
     */
    public Map getDescription(String primaryKeyName,
            Object primaryKeyValue) throws Exception {
        if(primaryKeyName == null || primaryKeyName.length() <= 0 || primaryKeyValue == null ) {
            return null;
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(primaryKeyName, primaryKeyValue);
            return getDescription(map);
        }
    }
    public String uploadFile(String path, File file) throws Exception {
        // The stream opened here is closed in finally, whether the delegated upload returns or
        // throws.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return uploadFile(path, fis);
        } catch (FileNotFoundException e) {
            throw e;
        } finally {
            if(null != fis)
                fis.close();
        }
    }

    @Override
    public void closeAll(){
        
    }

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#uploadFile(java.lang.String, java.io.InputStream, java.util.Map)
     */
    @Override
    public String uploadFile(String path, InputStream input,
            Map<String, Object> outputParam) throws Exception {
        // A null output map is skipped, so callers that need no extra output can pass null.
        if(null != outputParam){
            outputParam.put("type", this.fileStoreConfig.getType());
        }
        return uploadFile(path, input);
    }

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#uploadFile(java.lang.String, java.io.File, java.util.Map)
     */
    @Override
    public String uploadFile(String path, File file,
            Map<String, Object> outputParam) throws Exception {
        if(null != outputParam){
            outputParam.put("type", this.fileStoreConfig.getType());
        }
        return uploadFile(path, file);
    }

}
