// Stand-in for androidx.databinding.DataBindingComponent from the data-binding runtime
// (androidx.databinding:databinding-runtime, not served by Maven Central).
package androidx.databinding;

/**
 * Carrier of binding-adapter instances handed to the bindings. The app declares no instance
 * binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
