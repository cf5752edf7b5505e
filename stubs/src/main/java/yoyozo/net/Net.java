/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: TCP socket wrapper (client, or an accepted socket).
 * Text is EUC-KR like yoyozo.util.NetByte. read() returns -100 on SO_TIMEOUT and keeps the socket open.
 * Subclasses declare waitMessage/getString/getInt/Send... with their own types, so Net must not.
 */
package yoyozo.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import yoyozo.template.InnerMsg;

public class Net extends InnerMsg {

	private static final Charset CHARSET = Charset.forName("EUC-KR");
	/** setSoTimeOut 을 부르지 않는 수신측(SMSLGUReceiver, js SMSReceiver)도 주기적으로 깨어나도록 */
	private static final int DEFAULT_SO_TIMEOUT = 10000;
	/** makeSocket() 의 연결 대기 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	private static final int MAX_LINE = 1024 * 1024;

	private volatile String mHostIP = null;
	private volatile int mHostPort = 0;
	private volatile int mSoTimeout = DEFAULT_SO_TIMEOUT;

	private volatile Socket mSocket = null;
	private volatile InputStream mIn = null;
	private volatile OutputStream mOut = null;
	private final Object mWriteLock = new Object();

	private volatile long mLastUsedTime = System.currentTimeMillis();
	private volatile int mReadStatus = 0;
	/** 타임아웃으로 끊긴 줄의 앞부분 (다음 read() 에서 이어 읽는다) */
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream(256);

	public Net() {
	}

	/** accept 된 socket 을 감싼다 (서버측) */
	public Net(Socket socket) {
		if (socket != null) {
			mHostIP = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
			mHostPort = socket.getPort();
			attach(socket);
		}
	}

	public Net(String host, int port) {
		mHostIP = host;
		mHostPort = port;
	}

	public void setHostIP(String host) {
		mHostIP = host;
	}

	public void setHostPort(int port) {
		mHostPort = port;
	}

	public String getHostIP() {
		return mHostIP;
	}

	public int getHostPort() {
		return mHostPort;
	}

	public boolean makeSocket() {
		return makeSocket(DEFAULT_CONNECT_TIMEOUT);
	}

	/** 이전 socket 을 닫고 host:port 로 연결한다. connectTimeoutMs 0 = 제한 없음 */
	public boolean makeSocket(int connectTimeoutMs) {
		close();
		if (mHostIP == null || mHostIP.length() == 0 || mHostPort <= 0 || mHostPort > 65535) {
			setErrMsg("invalid host=[{}] port=[{}]", mHostIP, mHostPort);
			return false;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(mHostIP, mHostPort), Math.max(0, connectTimeoutMs));
		} catch (IOException | RuntimeException e) {
			closeQuietly(s);
			setErrMsg("can't connect to {}:{} err={}", mHostIP, mHostPort, e);
			return false;
		}
		if (!attach(s)) {
			return false;
		}
		setErrMsg("");
		return true;
	}

	private boolean attach(Socket s) {
		try {
			s.setSoTimeout(Math.max(0, mSoTimeout));
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			synchronized (mLine) {
				mLine.reset();
			}
			mReadStatus = 0;
			mIn = in;
			mOut = out;
			mSocket = s;
			mLastUsedTime = System.currentTimeMillis();
			return true;
		} catch (IOException e) {
			closeQuietly(s);
			setErrMsg("can't open socket streams. err={}", e);
			return false;
		}
	}

	/** 저장하고, 열린 socket 이 있으면 바로 적용한다 (makeSocket 전에 불러도 된다) */
	public void setSoTimeOut(int ms) {
		mSoTimeout = Math.max(0, ms);
		Socket s = mSocket;
		if (s != null && !s.isClosed()) {
			try {
				s.setSoTimeout(mSoTimeout);
			} catch (IOException e) {
				setErrMsg("can't set SO_TIMEOUT. err={}", e);
			}
		}
	}

	public boolean isConnected() {
		Socket s = mSocket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	/** 여러 번 불러도 된다 */
	public void close() {
		Socket s = mSocket;
		mSocket = null;
		mIn = null;
		mOut = null;
		closeQuietly(s);
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/** 마지막으로 읽기/쓰기에 성공한 시각 (epoch ms) */
	public long getLastUsedTime() {
		return mLastUsedTime;
	}

	/** 마지막 read 의 결과: 읽은 길이, -100 timeout, 그 밖의 음수는 socket 오류 */
	public int getReadStatus() {
		return mReadStatus;
	}

	/**
	 * 정확히 len 바이트를 읽는다. 읽은 길이(len), 한 바이트도 못 읽고 timeout 이면 -100 (socket 은 열어 둔다),
	 * -1 연결 없음/끊김(EOF), -2 IOException, -3 읽는 도중 timeout (패킷이 잘림).
	 */
	public int read(byte[] b, int off, int len) {
		if (len <= 0) {
			mReadStatus = 0;
			return 0;
		}
		if (b == null || off < 0 || off + len > b.length) {
			setErrMsg("invalid buffer range off={} len={}", off, len);
			return mReadStatus = -2;
		}
		Socket s = mSocket;
		InputStream in = mIn;
		if (s == null || in == null) {
			setErrMsg("socket is not connected.");
			return mReadStatus = -1;
		}
		int n = 0;
		try {
			while (n < len) {
				int r = in.read(b, off + n, len - n);
				if (r < 0) {
					setErrMsg("connection closed by peer. read {}/{} bytes", n, len);
					closeQuietly(s);
					return mReadStatus = -1;
				}
				n += r;
			}
		} catch (SocketTimeoutException e) {
			if (n == 0) {
				setErrMsg("no data. timeout={}ms", mSoTimeout);
				return mReadStatus = -100;
			}
			setErrMsg("timeout after {}/{} bytes", n, len);
			return mReadStatus = -3;
		} catch (IOException e) {
			setErrMsg("can't read. err={}", e);
			closeQuietly(s);
			return mReadStatus = -2;
		}
		mLastUsedTime = System.currentTimeMillis();
		return mReadStatus = len;
	}

	/** 한 줄 (CR/LF 제외). 실패하면 null 이고 getReadStatus() 가 이유 (-100 timeout) */
	public String read() {
		Socket s = mSocket;
		InputStream in = mIn;
		if (s == null || in == null) {
			setErrMsg("socket is not connected.");
			mReadStatus = -1;
			return null;
		}
		synchronized (mLine) {
			try {
				while (true) {
					int c = in.read();
					if (c < 0) {
						setErrMsg("connection closed by peer.");
						mLine.reset();
						closeQuietly(s);
						mReadStatus = -1;
						return null;
					}
					if (c == '\n') {
						break;
					}
					if (mLine.size() >= MAX_LINE) {
						setErrMsg("line is too long. > {} bytes", MAX_LINE);
						mLine.reset();
						mReadStatus = -3;
						return null;
					}
					mLine.write(c);
				}
			} catch (SocketTimeoutException e) {
				// 읽은 앞부분은 mLine 에 남겨 두고 다음 read() 에서 잇는다
				setErrMsg("no data. timeout={}ms", mSoTimeout);
				mReadStatus = -100;
				return null;
			} catch (IOException e) {
				setErrMsg("can't read. err={}", e);
				mLine.reset();
				closeQuietly(s);
				mReadStatus = -2;
				return null;
			}
			byte[] b = mLine.toByteArray();
			mLine.reset();
			int n = b.length;
			if (n > 0 && b[n - 1] == '\r') {
				n--;
			}
			mLastUsedTime = System.currentTimeMillis();
			mReadStatus = n;
			return new String(b, 0, n, CHARSET);
		}
	}

	/** 쓰고 flush 한다 */
	public boolean write(byte[] b, int off, int len) {
		Socket s = mSocket;
		OutputStream out = mOut;
		if (s == null || out == null) {
			setErrMsg("socket is not connected.");
			return false;
		}
		if (b == null || off < 0 || len < 0 || off + len > b.length) {
			setErrMsg("invalid buffer range off={} len={}", off, len);
			return false;
		}
		try {
			synchronized (mWriteLock) {
				out.write(b, off, len);
				out.flush();
			}
		} catch (IOException e) {
			setErrMsg("can't write. err={}", e);
			closeQuietly(s);
			return false;
		}
		mLastUsedTime = System.currentTimeMillis();
		return true;
	}

	/** s 뒤에 "\r\n" 을 붙여 EUC-KR 로 쓴다 */
	public boolean write(String s) {
		byte[] b = ((s == null ? "" : s) + "\r\n").getBytes(CHARSET);
		return write(b, 0, b.length);
	}
}
