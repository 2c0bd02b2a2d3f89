// Stand-in for the platform's validation error levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError(0), Error(1), Warning(2), Info(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
