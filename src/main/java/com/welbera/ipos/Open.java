package com.welbera.ipos;

/**
 * Open request: type 0xE0, cmd 0x01, no data. The reader's payload contains "welbera".
 */
abstract class Open extends Command
{
    public Open() {
        type = (byte) 0xe0;
        cmd = 0x01;
    }
}
