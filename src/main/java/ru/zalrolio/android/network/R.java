package ru.zalrolio.android.network;

public final class R {
    private R() {}
}
