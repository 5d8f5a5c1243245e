/*
 * Evaluates an arithmetic expression by recursive descent: parseSum handles + and -, parseTerm
 * handles *, / and multiplication before a parenthesis, and parseFactor handles numbers,
 * parentheses, unary signs and ^. All methods share the pos/current cursor, with -1 in current
 * marking the end of text. advance must be called once before parseSum, because the initial
 * current of 0 is not a digit and parseFactor would throw.
 */
package app.ui;

public class ExpressionParser {
    public final String text;
    public int pos = -1;
    public int current;

    public ExpressionParser(final String text) { this.text = text; }

    public void advance() {
        current = (++pos) < text.length() ? text.charAt(pos) : -1;
    }

    public void skipWhitespace() {
        while (Character.isWhitespace(current)) advance();
    }

    public double parseSum() {
        double result = parseTerm();
        while (true) {
            skipWhitespace();
            if      (current == '+') { advance(); result += parseTerm(); }
            else if (current == '-') { advance(); result -= parseTerm(); }
            else return result;
        }
    }

    public double parseFactor() {
        skipWhitespace();
        double result;
        boolean negate = false;

        if (current == '(') {
            advance();               // '('
            result = parseSum();     // nested expression
            if (current == ')') advance();
        } else {
            // Handle unary +/-
            if (current == '+' || current == '-') {
                negate = current == '-';
                advance();
                skipWhitespace();
            }
            // Read numeric literal
            StringBuilder num = new StringBuilder();
            while ((current >= '0' && current <= '9') || current == '.') {
                num.append((char) current);
                advance();
            }
            if (num.length() == 0) throw new RuntimeException("Unexpected: " + (char) current);
            result = Double.parseDouble(num.toString());
        }

        // Handle exponentiation (^)
        skipWhitespace();
        // ^ groups right to left and binds tighter than a unary sign, since the exponent is parsed
        // as a whole factor: 2^3^2 gives 2^9 = 512, and -2^2 gives -(2^2) = -4.
        if (current == '^') {
            advance();
            double exp = parseFactor();
            result = Math.pow(result, exp);
        }
        return negate ? -result : result;
    }

    public double parseTerm() {
        double result = parseFactor();
        while (true) {
            skipWhitespace();
            if      (current == '*') { advance(); result *= parseFactor(); }
            else if (current == '/') { advance(); result /= parseFactor(); }
            else if (current == '(') {        // implicit multiply e.g. 2(3)
                // A '(' right after a factor multiplies without an operator, so 2(3+1) yields 8.
                result *= parseFactor();
            }
            else return result;
        }
    }
}
