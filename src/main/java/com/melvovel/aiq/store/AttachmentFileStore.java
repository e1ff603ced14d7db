/*
 * Stores attachment files on disk under a per-store base directory laid out as
 * base/solution/documentId/, and deletes them per file or per document. Each write or delete first
 * resolves its target to a canonical path and acts only when that path lies below the base
 * directory; a write outside it throws IOException instead.
 */
package com.melvovel.aiq.store;

import android.content.Context;

import com.melvovel.aiq.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentFileStore {

    private final File baseDir;

    public static AttachmentFileStore forTesting(File testBaseDir) {
        // Files end up under testBaseDir/test_attachments/test.
        return new AttachmentFileStore(new File(testBaseDir, "test_attachments"), "test");
    }

    public AttachmentFileStore(Context context, String pathSuffix) {
        this(context.getExternalFilesDir(null), pathSuffix);
    }

    private AttachmentFileStore(File baseDir, String pathSuffix) {
        this.baseDir = new File(baseDir, pathSuffix);
        if (!this.baseDir.exists()) {
            // mkdir creates only the last level, so the parent directory must already exist for
            // this to succeed.
            this.baseDir.mkdir();
        }
    }

    public String getPathByDocumentAndSolution(String documentId, String solution) {
        // The result ends with a separator so a file name can be appended, e.g. base "/x/att",
        // solution "s" and document "d" give "/x/att/s/d/".
        return baseDir.getPath() + File.separator + solution + File.separator + documentId + File.separator;
    }

    public void deleteByDocumentAndSolution(String documentId, String solution) {
        File documentDir = new File(getPathByDocumentAndSolution(documentId, solution));
        if (isInsideBaseDir(documentDir)) {
            IOUtils.deleteRecursive(documentDir);
        }
    }

    public void delete(String documentId, String attachmentName, String contentType, String solution) {
        File attachmentFile = new File(getAttachmentPath(documentId, attachmentName, contentType, solution));
        if (isInsideBaseDir(attachmentFile)) {
            attachmentFile.delete();
        }
    }

    public String getAttachmentPath(String docId, String attachmentName, String contentType, String solution) {
        String docPath = getPathByDocumentAndSolution(docId, solution);
        // A web app attachment is always stored as index.html in the document directory whatever
        // its name, so a document holds at most one.
        return "application/vnd.appear.webapp".equals(contentType) ? docPath + "index.html" : docPath + getFilename(attachmentName, contentType, solution);
    }

    public void storeAttachment(String docId, String attachmentName, InputStream content,
                                String contentType, String solution) throws IOException {

        String attachmentPath = getAttachmentPath(docId, attachmentName, contentType, solution);
        File attachmentFile = new File(attachmentPath);
        if (!isInsideBaseDir(attachmentFile)) {
            throw new IOException("Attachment path is outside the attachment directory: " + attachmentPath);
        }
        IOUtils.copy(content, attachmentFile);
    }

    private boolean isInsideBaseDir(File file) {
        try {
            String base = baseDir.getCanonicalPath();
            // The trailing separator stops a sibling such as "/x/attic" from matching base
            // "/x/att"; it also means the base directory itself never counts as inside, so empty
            // ids cannot make deleteByDocumentAndSolution remove the whole base.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve ".." segments and symbolic links, so a name like "../../f"
            // is judged by where it really points.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside: deletes are skipped and
            // storeAttachment throws.
            return false;
        }
    }

    public void clean() {
        IOUtils.deleteRecursive(baseDir);
    }

    public File getBaseDir() {
        return baseDir;
    }

    public String getFilename(String attachmentName, String contentType, String solution) {
        if ("application/pdf".equals(contentType)) {
            // E.g. "report" with application/pdf becomes "report.pdf"; the solution argument is
            // not used.
            return attachmentName + ".pdf";
        }
        return attachmentName;
    }

}
