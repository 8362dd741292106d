package android.databinding;

/**
 * Supplies the binding adapters that are instance methods. This app's layouts use none, so the
 * component has no getters.
 */
public interface DataBindingComponent {
}
