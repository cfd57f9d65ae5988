package com.renletro.reader;

/** Told which decode server a reading tries, and the attempt number on it (from 1). */
public interface IDecodeIDServerListener {
    void getThisServer(String host, int port, int attempt);
}
