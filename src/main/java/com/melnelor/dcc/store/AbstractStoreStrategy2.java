/*
 * Routes every upload through one abstract method, uploadFile(path, InputStream, outputParam). The
 * two-argument forms pass a null output map, and the File form opens a stream, records the store
 * type and delegates, so a subclass only has to write the stream-plus-map upload.
 */
package com.melnelor.dcc.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * 用于继承，防止公共部分重复开发，不需要可以实现不公共的接口FileStoreStrategy
 *
 */
public abstract class AbstractStoreStrategy2 extends AbstractStoreStrategy{

    
    /**
     * A null output map means the subclass gets no place to report extra results.
     */
    @Override
    public String uploadFile( 
            String path, InputStream input) throws Exception {
        return uploadFile(path, input, null);
    }

    
    @Override
    public String uploadFile(String path, File file) throws Exception {
        return uploadFile(path, file, null);
    }
    
    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#uploadFile(java.lang.String, java.io.InputStream, java.util.Map)
     */
    @Override
    public abstract String uploadFile(String path, InputStream input,
            Map<String, Object> outputParam) throws Exception;

    
    /* (non-Javadoc)
     * @see com.melnelor.dcc.store.FileStoreStrategy#uploadFile(java.lang.String, java.io.File, java.util.Map)
     */
    @Override
    public String uploadFile(String path, File file,
            Map<String, Object> outputParam) throws Exception {
        // Records the store type before the stream is opened, so it is in the map even if opening
        // the file fails.
        if(null != outputParam){
            outputParam.put("type",this.fileStoreConfig.getType());
        }
        // The stream is closed in finally after the delegated upload, whether it returns or
        // throws.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return uploadFile(path, fis, outputParam);
        } catch (FileNotFoundException e) {
            throw e;
        } finally {
            if(null != fis)
                fis.close();
        }
    }

}
