package cn.com.ralvivan.mediator;

/**
 * <p><br></br>*** READER_STATUS defines the status of the reader</p>
 */

public enum OTGCardReader$READER_STATUS {

    /**
     * Status values, in order from start to outcome.
     */
    READ_START,

    READ_SUCCESS,

    READ_FAILED;

}
