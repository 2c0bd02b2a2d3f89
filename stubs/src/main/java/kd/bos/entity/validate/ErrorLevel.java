// Stand-in for the platform's levels of a validation result.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Info
}
