// Stand-in for androidx.databinding.DataBinderMapperImpl, the merged mapper that the data-binding
// compiler writes for the application module (no data-binding compiler runs in this build).
package androidx.databinding;

/**
 * Merges the app's mapper.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dalsarel.triptraka.DataBinderMapperImpl());
    }
}
