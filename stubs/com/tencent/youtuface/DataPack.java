package com.tencent.youtuface;

/**
 * Stand-in for the liveness engine's data pack (the vendor's engine can't be had): what comes
 * with an upload; nothing here reads it.
 */
public class DataPack {
}
