/*
 * Checked exception that carries only a detail message, with no cause.
 */
package net.ixlalor.gallery3d.exif;

public class ExifInvalidFormatException extends Exception {
    public ExifInvalidFormatException(String meg) {
        super(meg);
    }
}
