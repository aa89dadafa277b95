package com.solrevex.extension.sharepoint.filebrowser;

import com.solrevex.MacroHandler;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.lang.ref.WeakReference;
import java.util.Optional;

/**
 *
 * Cloud service file system view is base implementation of RemoteFileSystemView.
 * It is used for browsing cloud drive files.
 */
public abstract class CloudServiceFileSystemView extends RemoteFileSystemView {

    /**
     * Held weakly so that an open file chooser does not keep the operator alive.
     */
    private final WeakReference<Operator> op;

    /**
     * Constructor
     */
    public CloudServiceFileSystemView(Operator op) {
        this.op = new WeakReference<>(op);
    }

    /**
     * Returns the Operator object for which is this Cloud Service file system is for.
     */
    protected Operator getOperator() {
        // The operator may have been collected once the chooser outlives it; callers then get an
        // IllegalStateException.
        return Optional.ofNullable(op.get())
                .orElseThrow(() -> new IllegalStateException("No operator set for file system chooser object."));
    }

    /**
     * processed passed parameterValue by applying {@link MacroHandler#resolvePredefinedMacros(String, Operator)}
     * and {@link MacroHandler#resolveMacros(String, String)} on it
     */
    protected String resolveMacros(String parameterValue) throws IllegalArgumentException {
        // Throws IllegalStateException for null, not the declared IllegalArgumentException, so
        // callers catching only the latter will not see it.
        if (parameterValue == null) {
            throw new IllegalStateException("'null' value not allowed here for parameter.");
        }
        Operator operator = getOperator();
        if (!Optional.ofNullable(operator.getProcess()).isPresent()) {
            throw new IllegalArgumentException("Operator set for file chooser object has no " +
                    "associated process instance.");
        }
        if (!Optional.ofNullable(operator.getProcess().getMacroHandler()).isPresent()) {
            throw new IllegalStateException("Operator set for file chooser object has no macro handler.");
        }
        MacroHandler mh = operator.getProcess().getMacroHandler();
        // User macros are resolved first and predefined ones after, so a user macro may expand to
        // text that holds a predefined macro.
        try {
            String tmp = mh.resolveMacros("dummy", parameterValue);
            return mh.resolvePredefinedMacros(tmp, operator);
        } catch (UndefinedParameterError e) {
            // Turns the checked error into an unchecked one and keeps the original as the cause.
            throw new IllegalArgumentException("Error while resolving macros for parameter value '" + parameterValue +
                    "': " + e.getMessage(), e);
        }
    }



}
