/*
 * Groups what transfers to one CDC board use: the control and data interfaces plus the data
 * interface's bulk endpoints for reading and writing.
 */
package unnamed;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The CDC control and data interfaces of a board and the data interface's bulk IN and bulk OUT
 * endpoints.
 */
public final class CdcEndpoints {
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;
    /**
     * The maximum packet size of this endpoint sets the size of CdcReader's receive buffer.
     */
    public final UsbEndpoint readEndpoint;
    public final UsbEndpoint writeEndpoint;

    public CdcEndpoints(UsbInterface controlInterface, UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }
}
