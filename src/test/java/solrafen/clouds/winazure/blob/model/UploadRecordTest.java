package solrafen.clouds.winazure.blob.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.UploadStarter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules uploads rest on (job 5): the .partial record and its section matching, part ranks, and
 * the lowest contiguous byte.
 */
public class UploadRecordTest {
    private static final URI TARGET = URI.create( "azu:///box/dir/file" );

    private static AzurePartialFile record(long pFinalSize, long pPartSize) {
        return AzurePartialFile.createPartialFile( TARGET, false, ".partial", pFinalSize, pPartSize, "t1" );
    }

    private static MultipartUpload upload(int pChunk, String pLcb, AzurePart... pParts) {
        Map<String, Object> meta = new HashMap<String, Object>();
        if( pLcb != null ) {
            meta.put( "SolrafenMultipartLcb", pLcb );
        }
        MultipartUpload upload = new MultipartUpload( "t1", "box", "dir/file", meta, null, pChunk, record( 20, 4 ) );
        for( AzurePart part : pParts ) {
            upload.addPart( part );
        }
        if( pParts.length > 0 ) {
            upload.updateLcb();
        }
        return upload;
    }

    private static AzurePart part(long pOffset, long pSize) {
        return new AzurePart( "id" + pOffset, pOffset, pSize );
    }

    /**
     * The record section 0 writes is read back from its JSON by the next section, which joins it
     * only with the same unique id and part size, and starts at its own part rank.
     */
    @Test
    public void sectionRecordReadBackAndMatched() throws Exception {
        AzurePartialFile written = record( 300, 100 );
        written.setTransferUniqueId( "u1" );
        written.addPart( part( 100, 100 ) );
        written.addPart( part( 0, 100 ) );

        AzurePartialFile read = AzurePartialFile.fromJson( written.toJsonBytes(), 42L );
        assertEquals( "box", read.getBucket() );
        assertEquals( "dir/file", read.getTargetKey() );
        assertEquals( "dir/file.partial", read.getPartialKey() );
        assertEquals( 300, read.getFinalSize() );
        assertFalse( read.isBlockApi() );
        AzurePart[] parts = read.getParts();
        assertEquals( 2, parts.length );
        assertEquals( "id100", parts[1].getId() );
        assertEquals( 100, parts[1].getDestOffset() );
        assertEquals( 100, parts[1].getSize() );
        assertFalse( read.isComplete() );

        TransferSection next = new TransferSection( 200, 100, "u1" );
        assertTrue( UploadStarter.sectionMatches( next, 100, read ) );
        assertFalse( "other part size", UploadStarter.sectionMatches( next, 50, read ) );
        assertFalse( "other transfer", UploadStarter.sectionMatches( new TransferSection( 200, 100, "u2" ), 100, read ) );
        assertFalse( "no record", UploadStarter.sectionMatches( next, 100, null ) );
        // Without sections, a record without unique id matches.
        assertTrue( UploadStarter.sectionMatches( null, 100, record( 300, 100 ) ) );

        // The joining section refuses a part size its start is not a multiple of.
        BySection joining = new BySection( "t2", "box", "dir/file", null, null, -1, record( 300, 150 ), next );
        try {
            joining.initSection( false );
            fail( "section start 200 accepted with parts of 150" );
        } catch( IllegalStateException e ) {
            // refused
        }
        joining = new BySection( "t2", "box", "dir/file", null, null, -1, read, next );
        joining.initSection( false );
        assertEquals( "earlier sections' parts kept", 2, joining.getPartialFile().getPartCount() );
        assertEquals( 200, joining.getLowestContiguousByte() );
        assertEquals( 2, joining.getLowestPartId() );
    }

    /**
     * The lowest contiguous byte stops at the first gap and at the last chunk boundary, falls back
     * to the recorded metadata without parts, and becomes the content length once complete.
     */
    @Test
    public void lowestContiguousByte() {
        MultipartUpload upload = upload( 4, null, part( 8, 4 ), part( 0, 4 ), part( 4, 4 ), part( 16, 4 ) );
        assertEquals( 12, upload.getLowestContiguousByte() );
        assertEquals( 3, upload.getLowestPartId() );
        assertEquals( "12", upload.getMetadata().get( "SolrafenMultipartLcb" ) );
        assertEquals( 8, upload( 8, null, part( 0, 4 ), part( 4, 4 ), part( 8, 4 ) ).getLowestContiguousByte() );
        assertEquals( 0, upload( 4, null, part( 4, 4 ) ).getLowestContiguousByte() );

        // No parts: the recorded byte, down to a whole chunk; the next part follows it.
        upload = upload( 4, "10" );
        assertEquals( 8, upload.getLowestContiguousByte() );
        assertEquals( 2, upload.getLowestPartId() );

        // Block API: complete parts give the content length; a gap refuses it.
        upload = new MultipartUpload( "t1", "box", "dir/file", null, null, -1, true );
        upload.addPart( part( 4, 4 ) );
        upload.addPart( part( 12, 4 ) );
        try {
            upload.updateContentLength();
            fail( "gap accepted" );
        } catch( IllegalStateException e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( "missing parts" ) );
        }
        upload.addPart( part( 0, 4 ) );
        upload.addPart( part( 8, 4 ) );
        upload.updateContentLength();
        assertEquals( 16L, upload.getMetadata().get( "SolrafenContentLength" ) );
        assertNull( upload.getMetadata().get( "SolrafenMultipartLcb" ) );
        assertEquals( "[id0, id4, id8, id12]", AzurePart.getBlockIds( upload.getParts() ).toString() );
    }
}
