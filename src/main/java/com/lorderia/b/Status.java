/*
 * Holds a nullable Boolean flag and an int code; equality and hash codes both derive from these
 * two values, and only the flag can change after construction.
 */
package com.lorderia.b;

public class Status {

    private Boolean flag;
    private int code;

    public Status(Boolean flag, int code) {
        this.flag = flag;
        this.code = code;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Status)) return false;

        Status status = (Status) o;

        if (code != status.code) return false;
        // A null flag equals only another null flag, so Status(null, 1) and Status(FALSE, 1) are
        // unequal.
        return flag != null ? flag.equals(status.flag) : status.flag == null;

    }

    @Override
    public int hashCode() {
        int result = flag != null ? flag.hashCode() : 0;
        // Example: flag TRUE (hash 1231) with code 2 gives 31*1231+2 = 38163.
        result = 31 * result + code;
        return result;
    }
}
