/*
 * Sends block blob requests through the owning storage's execute and executeXml, building each URI
 * with getUri and each set of headers with addBlobHeaders.
 */
package org.soyatec.windowsazure.blob.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.soyatec.windowsazure.authenticate.Base64;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.blob.IListBlocksResult;
import org.soyatec.windowsazure.blob.io.BlobStream;
import org.soyatec.windowsazure.error.StorageException;
import org.w3c.dom.Element;

/**
 * Small replacement of the Azure SDK class, written for this project. Request bodies come from the
 * owning BlobStorageRest's createBlockBlobEntity.
 */
public class BlockBlob extends Blob implements IBlockBlob {

    BlockBlob(BlobContainerRest pContainer, String pBlobName, IBlobProperties pProperties) {
        super(pContainer, pBlobName, pProperties);
    }

    /**
     * Put Blob of the whole data, with the content type, metadata and lease id of the properties,
     * which become this blob's properties.
     */
    public void setContents(IBlobProperties pProperties, BlobStream pData) throws StorageException {
        HttpPut put = new HttpPut(getUri(null));
        put.setHeader("x-ms-blob-type", "BlockBlob");
        addBlobHeaders(put, pProperties);
        put.setEntity(getStorage().createBlockBlobEntity(pData, pData.length()));
        getStorage().execute(put, false);
        setPropertiesSent(pProperties);
    }

    /** Put Block; the id is already Base64-encoded. */
    public void putBlock(String pBlockId, BlobStream pData) throws StorageException {
        HttpPut put = new HttpPut(getUri("comp=block&blockid=" + BlobStorageRest.encode(pBlockId, false)));
        put.setEntity(getStorage().createBlockBlobEntity(pData, pData.length()));
        getStorage().execute(put, false);
    }

    public void putBlockList(IBlobProperties pProperties, List<String> pBlockIds) throws StorageException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>");
        for (String id : pBlockIds) {
            xml.append("<Latest>").append(id).append("</Latest>");
        }
        xml.append("</BlockList>");
        HttpPut put = new HttpPut(getUri("comp=blocklist"));
        addBlobHeaders(put, pProperties);
        put.setEntity(new ByteArrayEntity(xml.toString().getBytes(StandardCharsets.UTF_8)));
        getStorage().execute(put, false);
        setPropertiesSent(pProperties);
    }

    /**
     * Get Block List of the committed and/or uncommitted blocks (the uncommitted ones when neither
     * is asked for). A missing blob gives a 404 StorageServerException.
     */
    public IListBlocksResult listBlocks(boolean pCommitted, boolean pUncommitted, String pLeaseId, String pSnapshot)
            throws StorageException {
        // pLeaseId and pSnapshot are not used, so no lease header or snapshot parameter is sent,
        // though the Get Block List service operation accepts both.
        String type = (pCommitted && pUncommitted) ? "all" : pCommitted ? "committed" : "uncommitted";
        Element root = getStorage().executeXml(new HttpGet(getUri("comp=blocklist&blocklisttype=" + type)));
        List<IBlock> committed = toBlocks(root, "CommittedBlocks");
        List<IBlock> uncommitted = toBlocks(root, "UncommittedBlocks");
        return new IListBlocksResult() {
            public List<IBlock> getCommittedBlocks() {
                return committed;
            }

            public List<IBlock> getUncommittedBlocks() {
                return uncommitted;
            }
        };
    }

    private static List<IBlock> toBlocks(Element pRoot, String pTag) {
        List<IBlock> result = new ArrayList<>();
        for (Element b : BlobStorageRest.children(BlobStorageRest.child(pRoot, pTag), "Block")) {
            // Block names come back Base64-decoded here, while putBlock expects its ids already
            // encoded.
            String id = new String(Base64.decode(BlobStorageRest.childText(b, "Name")), StandardCharsets.UTF_8);
            long size = Long.parseLong(BlobStorageRest.childText(b, "Size"));
            result.add(new IBlock() {
                public String getName() {
                    return id;
                }

                public long getSize() {
                    return size;
                }
            });
        }
        return result;
    }
}
