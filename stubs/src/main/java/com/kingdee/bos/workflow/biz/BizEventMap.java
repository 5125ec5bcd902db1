// Stand-in for the host workflow engine's map of business events (function, operation) per entity method.
package com.kingdee.bos.workflow.biz;

public class BizEventMap {
    public static class EventStructEntry {
        private final String function;
        private final String operation;

        public EventStructEntry(String function, String operation) {
            this.function = function;
            this.operation = operation;
        }

        public String getFunction() {
            return function;
        }

        public String getOperation() {
            return operation;
        }
    }
}
