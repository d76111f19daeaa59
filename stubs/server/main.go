// Stand-in for the server: echoes frames and pushes them to other connections.
package main

import (
	"encoding/binary"
	"io"
	"net"
	"os"
	"sync"
)

var (
	mu    sync.Mutex
	conns = map[net.Conn]bool{}
)

func main() {
	l, err := net.Listen("tcp", os.Args[1])
	for err == nil {
		var c net.Conn
		if c, err = l.Accept(); err == nil {
			go serve(c)
		}
	}
	panic(err)
}

func serve(c net.Conn) {
	mu.Lock()
	conns[c] = true
	mu.Unlock()
	for {
		head := make([]byte, 16)
		_, err := io.ReadFull(c, head)
		b := binary.BigEndian
		body := make([]byte, b.Uint32(head[4:])+b.Uint32(head[8:])+b.Uint32(head[12:]))
		if err == nil {
			_, err = io.ReadFull(c, body)
		}
		mu.Lock()
		if err != nil {
			delete(conns, c)
			c.Close()
			mu.Unlock()
			return
		}
		f := append(head, body...)
		c.Write(f)
		b.PutUint32(f, 0)
		for o := range conns {
			if o != c && b.Uint32(f[4:]) > 0 {
				o.Write(f)
			}
		}
		mu.Unlock()
	}
}
