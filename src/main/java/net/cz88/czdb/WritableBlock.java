package net.cz88.czdb;

import java.io.OutputStream;

public interface WritableBlock {

    /**
     * Writes this block's bytes to os; WritableHyperHeaderBlock flushes but leaves closing to the
     * caller.
     */
    public void write(OutputStream os) throws Exception;
}
