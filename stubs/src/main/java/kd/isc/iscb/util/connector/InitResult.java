// Stand-in for the integration utility library: result bean of an init check or init run.
package kd.isc.iscb.util.connector;

public class InitResult {
    private InitStatus status;
    private String errorStack;

    public InitResult(InitStatus status, String errorStack) {
        this.status = status;
        this.errorStack = errorStack;
    }

    public InitStatus getStatus() {
        return status;
    }

    public void setStatus(InitStatus status) {
        this.status = status;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }
}
