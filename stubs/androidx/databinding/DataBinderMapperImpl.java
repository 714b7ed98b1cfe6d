// Stand-in for androidx.databinding.DataBinderMapperImpl, the merged mapper that the data-binding
// compiler writes for the application module (no data-binding compiler runs in this build).
package androidx.databinding;

/**
 * Merges the app's mapper, found by class name so that these stand-ins compile on their own.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
    private static final String APP_MAPPER = "com.dalsarel.triptraka.DataBinderMapperImpl";

    DataBinderMapperImpl() {
        try {
            addMapper((DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + APP_MAPPER, e);
        }
    }
}
