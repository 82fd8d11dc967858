// Stand-in for the market-data API server, which can't be had here. It answers CSDataAPI's
// ping, getData and getCurve requests on tcp://127.0.0.1:5560 from the prices in stubs/prices.csv.
import java.nio.file.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

import org.zeromq.*;

public class CSServer {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
	static List<String> header;

	public static void main(String[] args) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs/prices.csv")))
			rows.add(line.split(","));
		header = Arrays.asList(rows.remove(0));
		try (ZContext ctx = new ZContext()) {
			ZMQ.Socket socket = ctx.createSocket(SocketType.REP);
			socket.bind("tcp://127.0.0.1:5560");
			while (true) {
				String[] req = socket.recvStr().split(Pattern.quote("@|+"), -1);
				StringBuilder reply = new StringBuilder("ok");
				try {
					if (req[0].equals("getData")) {
						LocalDate start = LocalDate.parse(req[3], DATE), end = LocalDate.parse(req[4], DATE);
						for (String[] row : rows) {
							LocalDate day = LocalDate.parse(row[0], DATE);
							if (!day.isBefore(start) && !day.isAfter(end))
								reply.append("%|!").append(row[0]).append("!|%").append(eval(req[1], row));
						}
					} else if (req[0].equals("getCurve")) {
						LocalDate day = LocalDate.parse(req[3], DATE), end = LocalDate.parse(req[4], DATE);
						String[] row = rows.stream().filter(r -> LocalDate.parse(r[0], DATE).equals(day)).findFirst().orElseThrow();
						for (int n = 1; !day.withDayOfMonth(1).plusMonths(n).isAfter(end); n++) {
							double value;
							try {
								value = eval(req[1].replace("_1]", "_" + n + "]"), row);
							} catch (IllegalArgumentException e) {
								if (n == 1)
									throw e;
								break;
							}
							reply.append("%|!").append(day.withDayOfMonth(1).plusMonths(n).format(DATE)).append("!|%").append(value);
						}
					}
				} catch (RuntimeException e) {
					reply = new StringBuilder("error: " + e);
				}
				socket.send(reply.toString());
			}
		}
	}

	// numbers and [Name] columns joined by + - * /, with * and / before + and -
	static double eval(String formula, String[] row) {
		Matcher m = Pattern.compile("([-+*/]?)(\\[([^\\]]*)\\]|[0-9.]+)").matcher(formula);
		double sum = 0, term = 0;
		while (m.find()) {
			int col = header.indexOf(m.group(3));
			if (m.group(3) != null && col < 0)
				throw new IllegalArgumentException("unknown column " + m.group(3));
			double v = Double.parseDouble(m.group(3) != null ? row[col] : m.group(2));
			if (m.group(1).equals("*"))
				term *= v;
			else if (m.group(1).equals("/"))
				term /= v;
			else {
				sum += term;
				term = m.group(1).equals("-") ? -v : v;
			}
		}
		return sum + term;
	}
}
