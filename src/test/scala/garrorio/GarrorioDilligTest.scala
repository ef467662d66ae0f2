/*
 * Tests that call GarrorioDillig with an axiom and a goal, and optionally constants and predicates
 * to avoid, a Selection strategy or a prover, then compare the returned sequence, joined by
 * explain, with fixed strings. One test instead captures what Main prints and checks chosen lines.
 * The fields x, y, z, f and p are shared fixtures. The pattern vals pull out the ConstantTerm and
 * predicate that the avoid lists need.
 */
package garrorio

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import ap.SimpleAPI
import ap.parser.{IAtom, IConstant, IFunction}
import ap.parser.IExpression._
import ap.terfor.ConstantTerm
import GarrorioDillig.Selection

class GarrorioDilligTest {
  private val x = i(new ConstantTerm ("x"))
  private val y = i(new ConstantTerm ("y"))
  private val z = i(new ConstantTerm ("z"))
  /**
   * The pattern unwraps x to its ConstantTerm; it works because i applied to a ConstantTerm gives
   * an IConstant.
   */
  private val IConstant(xConst) = x
  private val IConstant(zConst) = z
  private val f = new IFunction ("f", 1, false, false)
  private val p = (new Predicate ("p", 0)) ()
  private val IAtom(pPred, _) = p

  /**
   * An empty result joins to "", and a single element has no separator.
   */
  private def explain(e : Seq[_]) : String = e.mkString("; ")

  @Test def mainPrintsExplanationsUnderEachStrategy() : Unit = {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out) { Main.main(Array()) }
    val lines = out.toString.linesIterator.toList
    // The output must be exactly 33 lines. If a strategy name were missing, indexOf gives -1, so
    // the line checked would be lines(0).
    assertEquals(33, lines.size)
    for ((sel, first) <- List("MaxCard" -> "Explanations: List((z = 0))",
                              "AllMax" -> "Explanations: List((z = 0), (y = x))",
                              "AllMaxUnreduced" -> "Explanations: List((z = 0), (y = x))"))
      assertEquals(first, lines(lines.indexOf(sel) + 1))
    // The last line is compared whole, with its formulas in the printed order.
    assertEquals("Explanations: List(!(F5 = 0), !(F1 = 0), (Init4 = 0), !(Init1 = 0))", lines.last)
  }

  @Test def maxCardKeepsOnlyTheLargestEliminations() : Unit =
    // With no Selection given, only "(x = 0)" comes back.
    assertEquals("(x = 0)", explain(GarrorioDillig(true, (x === 0) | (y === z))))

  @Test def allMaxReturnsEveryMaximalExplanationReduced() : Unit = {
    assertEquals("(z = 0); (y = x)",
                 explain(GarrorioDillig(true, (x === y) | (z === 0), Selection.AllMax)))
    // y >= 4 and x >= 5 are equal under the axiom x = y + 1
    assertEquals("((x + -5) >= 0)",
                 explain(GarrorioDillig(x === y + 1, x >= 5, Selection.AllMax)))
  }

  @Test def allMaxUnreducedKeepsExplanationsEqualUnderTheAxioms() : Unit = {
    assertEquals("((y + -4) >= 0); ((x + -5) >= 0)",
                 explain(GarrorioDillig(x === y + 1, x >= 5, Selection.AllMaxUnreduced)))
    // the conjunct x >= 0, which the axiom makes true, is dropped
    assertEquals("(y = x)",
                 explain(GarrorioDillig(x >= 0, x >= 0 & x === y, Selection.AllMaxUnreduced)))
  }

  @Test def avoidedSymbolsNeverOccur() : Unit = {
    // x stands only inside f(x); without avoiding it, f(x) >= 5 is an explanation too
    assertEquals("((y + -5) >= 0)",
                 explain(GarrorioDillig(y >= f(x), y >= 5, List(xConst), List(), Selection.AllMax)))
    assertEquals("(x >= 0)",
                 explain(GarrorioDillig(p ==> (x >= 3), x >= 0, List(), List(pPred), Selection.AllMax)))
    // every explanation would have to mention z
    assertEquals("", explain(GarrorioDillig(x >= 0, x + z >= 0, List(zConst), List())))
  }

  @Test def functionsAndPredicatesAreGivenBack() : Unit = {
    assertEquals("((f(x) + -5) >= 0); ((y + -5) >= 0)",
                 explain(GarrorioDillig(y >= f(x), y >= 5, Selection.AllMax)))
    assertEquals("(x >= 0); p",
                 explain(GarrorioDillig(p ==> (x >= 3), x >= 0, Selection.AllMax)))
  }

  @Test def quickAnswersAndRefusedPredicates() : Unit = {
    // The axiom x >= 5 implies x >= 0, so the result is "true". It rules out x < 0, so that result
    // is "false".
    assertEquals("true", explain(GarrorioDillig(x >= 5, x >= 0)))
    assertEquals("false", explain(GarrorioDillig(x >= 5, x < 0)))
    val r = new Predicate ("r", 1)
    // The lambda becomes a JUnit Executable. Any Exception subclass passes.
    assertThrows(classOf[Exception], () => GarrorioDillig(r(x), x >= 0))
  }

  @Test def conjunctionCallUsesTheCallersProver() : Unit =
    SimpleAPI.withProver { prover =>
      import prover._
      val a = createConstant("a")
      val b = createConstant("b")
      // the constant to avoid is declared last, so that it is maximal in the order
      val c = createConstant("c")
      val IConstant(cConst) = c
      // The prover from withProver is passed last, and asConjunction turns both formulas into
      // conjunctions first.
      assertEquals("(-1*b + a >= 0)",
                   explain(GarrorioDillig(asConjunction(c <= b), asConjunction(a >= c),
                                          List(cConst), Selection.MaxCard, prover)))
    }
}
