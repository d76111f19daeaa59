// Go side of the Java bindings in package export.

package export

import (
	"encoding/binary"
	"errors"
	"io"
	"net"
	"net/url"
	"strconv"
	"sync"
	"time"
)

const (
	CONNECTING = 0
	OPEN       = 1
	CLOSING    = 2
	CLOSED     = 3
	MaxPayload = 1024 * 1024
	Version    = "1.0"
)

type Handler interface{ Handle(topic, data []byte) }

type ReadyStateCallback interface {
	OnOpen()
	OnError(error string)
	OnClose()
}

type RequestStatusCallback interface {
	OnSuccess(topic, data []byte)
	OnError(errorCode int, error string)
	OnStart()
	OnEnd()
}

type request struct {
	cb   RequestStatusCallback
	done chan bool
}

type Client struct {
	mu       sync.Mutex
	addr     string
	cb       ReadyStateCallback
	conn     net.Conn
	max      int32
	id       uint32
	handlers map[string]Handler
	pending  map[uint32]request

	req, resp             url.Values
	state, retry, timeout int
}

// NewClient 创建并返回一个客户端
//
// @return Client 客户端
func NewClient(host string, port int, stateCallback ReadyStateCallback) *Client {
	c := &Client{addr: net.JoinHostPort(host, strconv.Itoa(port)), cb: stateCallback, retry: 5000, max: MaxPayload,
		req: url.Values{}, resp: url.Values{}, handlers: map[string]Handler{}}
	go c.run()
	return c
}

func (c *Client) do(f func()) {
	c.mu.Lock()
	defer c.mu.Unlock()
	f()
}

func ms(n int) time.Duration { return time.Duration(n) * time.Millisecond }

func (c *Client) run() {
	for {
		var timeout, retry int
		c.do(func() { c.state, c.pending, timeout = CONNECTING, map[uint32]request{}, c.timeout })
		conn, err := net.DialTimeout("tcp", c.addr, ms(timeout))
		if err == nil {
			c.do(func() { c.state, c.conn = OPEN, conn })
			if c.cb != nil {
				c.cb.OnOpen()
			}
			err = c.read(conn)
			conn.Close()
		}
		var waiting map[uint32]request
		c.do(func() { waiting, c.state, retry = c.pending, CLOSED, c.retry })
		for _, r := range waiting {
			r.cb.OnError(-1, err.Error())
			r.cb.OnEnd()
			close(r.done)
		}
		if c.cb != nil && err == io.EOF {
			c.cb.OnClose()
		} else if c.cb != nil {
			c.cb.OnError(err.Error())
		}
		time.Sleep(ms(retry))
	}
}

func (c *Client) read(conn net.Conn) error {
	for {
		var deadline time.Time
		c.do(func() {
			if c.timeout > 0 {
				deadline = time.Now().Add(ms(c.timeout))
			}
		})
		conn.SetReadDeadline(deadline)
		var n [4]uint32
		if err := binary.Read(conn, binary.BigEndian, &n); err != nil {
			return err
		}
		body := make([]byte, n[1]+n[2]+n[3])
		if _, err := io.ReadFull(conn, body); err != nil {
			return err
		}
		topic, data := body[:n[1]], body[n[1]+n[2]:]
		q, _ := url.ParseQuery(string(body[n[1] : n[1]+n[2]]))
		var r request
		var handler Handler
		c.do(func() {
			c.resp, r, handler = q, c.pending[n[0]], c.handlers[string(topic)]
			delete(c.pending, n[0])
		})
		if r.cb != nil {
			if code, _ := strconv.Atoi(q.Get("code")); code != 0 {
				r.cb.OnError(code, q.Get("error"))
			} else {
				r.cb.OnSuccess(topic, data)
			}
			r.cb.OnEnd()
			close(r.done)
		} else if handler != nil {
			handler.Handle(topic, data)
		}
	}
}

func (c *Client) send(topic string, data []byte, cb RequestStatusCallback) (r request, err error) {
	var frame []byte
	var conn net.Conn
	c.do(func() {
		switch {
		case cb == nil:
			err = errors.New("no callback")
		case c.state != OPEN:
			err = errors.New("not open")
		case len(data) > int(c.max):
			err = errors.New("too long")
		default:
			c.id++
			r, conn = request{cb, make(chan bool)}, c.conn
			c.pending[c.id] = r
			h := c.req.Encode()
			frame, _ = binary.Append(nil, binary.BigEndian, [4]uint32{c.id, uint32(len(topic)), uint32(len(h)), uint32(len(data))})
			frame = append(append(append(frame, topic...), h...), data...)
		}
	})
	if err == nil {
		cb.OnStart()
		conn.Write(frame)
	}
	return
}

func (c *Client) AsyncSend(topic string, data []byte, callback RequestStatusCallback) error {
	_, err := c.send(topic, data, callback)
	return err
}

func (c *Client) SyncSend(topic string, data []byte, callback RequestStatusCallback) error {
	r, err := c.send(topic, data, callback)
	if err == nil {
		<-r.done
	}
	return err
}

func (c *Client) Ping(length int, data []byte, callback RequestStatusCallback) error {
	if length < 0 {
		return errors.New("bad length")
	}
	b := make([]byte, length)
	copy(b, data)
	return c.AsyncSend("", b, callback)
}

func (c *Client) GetReadyState() (v int) {
	c.do(func() { v = c.state })
	return
}

func (c *Client) GetRequestProperty(key string) (v string) {
	c.do(func() { v = c.req.Get(key) })
	return
}

func (c *Client) SetRequestProperty(key, val string) { c.do(func() { c.req.Set(key, val) }) }

func (c *Client) GetResponseProperty(key string) (v string) {
	c.do(func() { v = c.resp.Get(key) })
	return
}

func (c *Client) SetResponseProperty(key, val string) { c.do(func() { c.resp.Set(key, val) }) }

func (c *Client) SetMaxPayload(val int32) { c.do(func() { c.max = val }) }

func (c *Client) SetRetryInterval(val int) { c.do(func() { c.retry = val }) }

func (c *Client) SetTimeout(val int) { c.do(func() { c.timeout = val }) }

func (c *Client) AddMessageListener(topic string, handler Handler) {
	c.do(func() { c.handlers[topic] = handler })
}

func (c *Client) RemoveMessageListener(topic string) { c.do(func() { delete(c.handlers, topic) }) }
