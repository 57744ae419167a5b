#!/usr/bin/env python3
# Stand-in for the loader device on a serial port: a pseudo-terminal, linked under a name that jssc lists
# (root is needed to make the link), that sends the frame of the remote whose serial number it is given
# every half second, a byte at a time as a serial line delivers them: 0x5a, bits 16-23, 8-15 and 0-7, then
# bits 24-27 in the low nibble. Another FIRST byte (hex) in place of 0x5a plays a loader that sends bad data,
# or 00 one that has no remote. Ctrl+C ends it.
# Usage: python3 stubs/loader.py SERIAL [LINK [FIRST]]   (LINK defaults to /dev/ttyUSB9, FIRST to 5a)
import os
import pty
import signal
import sys
import termios
import time
import tty

serial = int(sys.argv[1])
link = sys.argv[2] if len(sys.argv) > 2 else '/dev/ttyUSB9'
first = int(sys.argv[3], 16) if len(sys.argv) > 3 else 0x5a
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.islink(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
frame = bytes([first, serial >> 16 & 0xff, serial >> 8 & 0xff, serial & 0xff, serial >> 24 & 0x0f])
print('loader on %s sends serial %d' % (link, serial), flush=True)
try:
    while True:
        termios.tcflush(slave, termios.TCIFLUSH)  # drop what was not read, so a reader meets whole frames
        for byte in frame:
            os.write(master, bytes([byte]))
            time.sleep(0.01)
        time.sleep(0.5)
finally:
    os.remove(link)
