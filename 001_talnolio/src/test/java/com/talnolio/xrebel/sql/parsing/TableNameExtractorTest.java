/*
 * Tests that pass single SQL statements to extractTableNames and compare the returned list of
 * table names.
 */
package com.talnolio.xrebel.sql.parsing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

/** The table names an event shows for a statement. */
public class TableNameExtractorTest {

  private final TableNameExtractor extractor = new TableNameExtractor();

  @Test
  public void joinedTablesInOrderWithoutDuplicates() {
    // "orders" occurs twice (aliases o and o2) but is listed once, in first-seen order.
    assertEquals(Arrays.asList("orders", "customers"),
        extractor.extractTableNames("SELECT o.id FROM orders o JOIN customers c ON o.customer_id = c.id JOIN orders o2 ON o2.id = o.id"));
  }

  @Test
  public void targetsOfChangingStatementsWithParameters() {
    assertEquals(Collections.singletonList("people"), extractor.extractTableNames("INSERT INTO people (id, name) VALUES (?, ?)"));
    assertEquals(Collections.singletonList("people"), extractor.extractTableNames("UPDATE people SET name = ? WHERE id = ?"));
    assertEquals(Collections.singletonList("people"), extractor.extractTableNames("DELETE FROM people WHERE id = ?"));
  }

  @Test
  public void trailingSemicolonAndWhitespaceAreDropped() {
    assertEquals(Collections.singletonList("people"), extractor.extractTableNames("  SELECT * FROM people;\n"));
  }

  @Test
  public void tablesOfSubqueriesAreLeftOut() {
    // Only the outer FROM counts; table b, read inside the IN subquery, is not listed.
    assertEquals(Collections.singletonList("a"), extractor.extractTableNames("SELECT * FROM a WHERE id IN (SELECT id FROM b)"));
  }

  @Test
  public void unparsableStatementFallsBackToTheKeyword() {
    // Backquotes are stripped and the dotted name is kept whole. A table function in FROM becomes
    // the fixed text "TABLE (...)". A CALL or an empty string yields an empty list.
    assertEquals(Collections.singletonList("db.users"), extractor.extractTableNames("UPDATE `db.users` SET x = 1"));
    assertEquals(Collections.singletonList("TABLE (...)"),
        extractor.extractTableNames("SELECT * FROM TABLE (PLSQL_PCKG.PROC ('CONSTANTS', '',?,?,?)) as ALIAS"));
    assertEquals(Collections.<String>emptyList(), extractor.extractTableNames("CALL do_something(1)"));
    assertEquals(Collections.<String>emptyList(), extractor.extractTableNames(""));
  }
}
