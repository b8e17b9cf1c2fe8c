#!/usr/bin/env python3
"""Stand-in for the monitoring station (a plain listener, not a real receiver).

Listens on this machine over TCP (one or several ports) and UDP, prints each frame it receives
(with the port and, for TCP, the number of the connection),
and answers as a station does: the ACK byte 0x06 for Contact ID and XML frames, an "ACK" frame
for SIA DC-09 (or "NAK" for the first --nak SIA frames). For SIA it checks the CRC and the length
field of the frame and prints the result. --silent receives without answering.

    python3 stubs/station.py --tcp 5001 [--tcp 5003] [--udp 5001] [--nak N] [--silent]
"""
import argparse
import socket
import threading

lock = threading.Lock()
naks_left = 0


def crc16_arc(data):
    crc = 0
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def sia_frame(body):
    data = body.encode("ascii")
    return b"\n" + ("%04X%04X" % (crc16_arc(data), len(data))).encode("ascii") + data + b"\r"


def split_frames(data):
    """Frames end with CR (SIA), 0x14 (Contact ID) or ETX (XML)."""
    frames, start = [], 0
    for i, byte in enumerate(data):
        if byte in (0x0D, 0x14, 0x03):
            frames.append(data[start:i + 1])
            start = i + 1
    if start < len(data):
        frames.append(data[start:])
    return frames


def answer(frame, where, silent):
    global naks_left
    text = frame.decode("latin-1")
    if text.startswith("\n"):
        body = text[9:].rstrip("\r")
        crc_ok = text[1:5].upper() == "%04X" % crc16_arc(body.encode("latin-1"))
        length_ok = int(text[5:9], 16) == len(body)
        with lock:
            print("FRAME %s SIA crc=%s length=%s %r" % (where, "ok" if crc_ok else "bad", "ok" if length_ok else "bad", text), flush=True)
            kind = "NAK" if naks_left > 0 else "ACK"
            naks_left = max(0, naks_left - 1)
        if silent:
            return None
        sequence = body[body.index('"', 1) + 1:][:4] if body.count('"') >= 2 else "0000"
        return sia_frame('"%s"%s%s[]' % (kind, sequence, "R0L0#0"))
    with lock:
        print("FRAME %s %s %r" % (where, "XML" if text.startswith("\x02") else "CID", text), flush=True)
    return None if silent else b"\x06"


def serve_tcp(port, silent):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", port))
    server.listen(16)

    def client(conn, number):
        with conn:
            while True:
                data = conn.recv(65536)
                if not data:
                    return
                for frame in split_frames(data):
                    reply = answer(frame, "tcp:%d/%d" % (port, number), silent)
                    if reply:
                        conn.sendall(reply)

    number = 0
    while True:
        conn, _ = server.accept()
        number += 1
        threading.Thread(target=client, args=(conn, number), daemon=True).start()


def serve_udp(port, silent):
    server = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    server.bind(("127.0.0.1", port))
    while True:
        data, sender = server.recvfrom(65536)
        for frame in split_frames(data):
            reply = answer(frame, "udp:%d" % port, silent)
            if reply:
                server.sendto(reply, sender)


def main():
    global naks_left
    parser = argparse.ArgumentParser(description="Monitoring station stand-in")
    parser.add_argument("--tcp", type=int, action="append", default=[], help="TCP port to listen on")
    parser.add_argument("--udp", type=int, action="append", default=[], help="UDP port to listen on")
    parser.add_argument("--nak", type=int, default=0, help="answer NAK to the first N SIA frames")
    parser.add_argument("--silent", action="store_true", help="receive without answering")
    args = parser.parse_args()
    naks_left = args.nak
    threads = [threading.Thread(target=serve_tcp, args=(p, args.silent), daemon=True) for p in args.tcp]
    threads += [threading.Thread(target=serve_udp, args=(p, args.silent), daemon=True) for p in args.udp]
    for thread in threads:
        thread.start()
    print("LISTENING tcp=%s udp=%s" % (args.tcp, args.udp), flush=True)
    for thread in threads:
        thread.join()


if __name__ == "__main__":
    main()
