/*
 * Reports which heartbeat, if any, is due for a tag; each status carries a fixed integer code from
 * 0 to 3.
 */
package heartbeat;

public interface HeartBeatInfo {
    HeartBeatStatus getHeartBeatStatus(String heartBeatTag);

    public enum HeartBeatStatus {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        HeartBeatStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
