// Part of the stand-in school back-end (see SchoolServer): portfolio.
package standin;

class PortfolioApi {
    static void register(SchoolServer s) {
    }
}
