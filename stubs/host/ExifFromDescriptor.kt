// Stand-in for the device's side (not the app's code): the platform's Exif reading from a file
// descriptor. A Robolectric shadow, applied to every run by src/test/resources/robolectric.properties.
package host

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The platform's ExifInterface(FileDescriptor) reads a dup of the descriptor, and Robolectric's
 * Os.dup gives none; this reads the descriptor itself, as the platform reads the dup.
 */
@Implements(android.media.ExifInterface::class)
class ExifFromDescriptor {
    @field:RealObject lateinit var real: android.media.ExifInterface

    @Implementation
    protected fun __constructor__(fd: FileDescriptor) {
        Shadow.invokeConstructor(android.media.ExifInterface::class.java, real,
            ReflectionHelpers.ClassParameter.from(InputStream::class.java, FileInputStream(fd)),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }
}
