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
		var n [4]uint32
		err := binary.Read(c, binary.BigEndian, &n)
		body := make([]byte, n[1]+n[2]+n[3])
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
		f, _ := binary.Append(nil, binary.BigEndian, n)
		f = append(f, body...)
		c.Write(f)
		binary.BigEndian.PutUint32(f, 0)
		for o := range conns {
			if o != c && n[1] > 0 {
				o.Write(f)
			}
		}
		mu.Unlock()
	}
}
