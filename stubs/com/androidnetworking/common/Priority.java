// Stand-in for android-networking's Priority: the values a request builder takes. This stand-in
// starts every request as soon as a worker thread is free.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
