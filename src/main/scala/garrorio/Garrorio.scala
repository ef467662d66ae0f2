/*
 * Computes abductive explanations: for axioms and a hypothesis, it finds formulas that, together
 * with the axioms, imply the hypothesis and stay consistent with them. The object's formula-level
 * entry point replaces function applications and nullary predicate atoms by fresh constants and
 * declares the constants in a prover. It then runs two quick checks that may settle the case at
 * once. Otherwise the class builds the implication axioms ==> hypothesis, universally quantified
 * over constants to avoid. Its constructor searches for sets of constants whose universal
 * elimination keeps that implication consistent with the axioms, collecting them in the shared
 * buffer maxVarSets, and turns each set into one explanation.
 */
package garrorio;

import ap.{PresburgerTools, SimpleAPI}
import ap.SimpleAPI.ProverStatus
import ap.parser.{IExpression, IFormula, IConstant, IAtom, IFunction,
                  IIntFormula, IIntRelation, Internal2InputAbsy, SymbolCollector}
import ap.terfor.ConstantTerm
import ap.terfor.conjunctions.Conjunction

import scala.collection.mutable.ArrayBuffer

/**
 * Runs every example problem once per selection mode and prints the explanations; the blocks share
 * nothing but the loop variable.
 */
object Main extends App {

  import GarrorioDillig._

  for (sel <- List(Selection.MaxCard, Selection.AllMax, Selection.AllMaxUnreduced)) {
    println(sel)

    import IExpression._

    {
      val x = i(new ConstantTerm ("x"))
      val y = i(new ConstantTerm ("y"))
      val z = i(new ConstantTerm ("z"))
      // The pattern binding extracts the ConstantTerm inside z, which is the form the
      // constants-to-avoid list needs.
      val IConstant(zConst) = z

      println("Explanations: " +
        GarrorioDillig(true, (x === y) | (z === 0), sel))

      println("Explanations: " +
        GarrorioDillig(x <= 0 & y > 1,
          x*2 - y + z*3 <= 10,
          sel))

      // Nullary predicate atoms; the front end encodes each as a fresh constant compared with zero
      // before the search.
      val p = (new Predicate ("p", 0)) ()
      val IAtom(pPred, _) = p
      val q = (new Predicate ("q", 0)) ()
      // Unary function; each distinct application such as f(x) is abstracted to its own constant
      // before the search.
      val f = new IFunction ("f", 1, false, false)

      println("Explanations: " +
        GarrorioDillig((p ==> (x === 5)) & (p ==> q),
          x > 0 & q,
          sel))

      println("Explanations: " +
        GarrorioDillig((p ==> (x === 5)) & (p ==> q),
          x > 0,
          sel))

      // Avoiding p puts the constant that abstracts p on the avoid list, so no explanation may
      // mention p.
      println("Explanations, avoiding p: " +
        GarrorioDillig((p ==> (x === 5)) & (p ==> q), x > 0,
          List(), List(pPred),
          sel))

      println("Explanations: " +
        GarrorioDillig((f(x) >= 5) & y >= f(x), y + z >= 10, sel))

      println("Explanations, avoiding z: " +
        GarrorioDillig((f(x) >= 5) & y >= f(x), y + z >= 10,
          List(zConst), List(), sel))
    }

    {
      val x1 = i(new ConstantTerm ("x1"))
      val x2 = i(new ConstantTerm ("x2"))
      val x3 = i(new ConstantTerm ("x3"))
      val x4 = i(new ConstantTerm ("x4"))

      println("Explanations: " +
        GarrorioDillig(((-3*x1 + -1*x2 + 3*x3 + 4*x4 >= 1 & -5*x1 + 1*x3 + 2*x4 < 0) |
          (-4*x2 + 5*x4 < 0 & -3*x1 + -1*x2 + -1*x3 + -5*x4 <= -3) |
          (-3*x1 + 4*x2 + -5*x4 < -4
            | -4*x1 + -4*x2 + -3*x3 === 2
            | (4*x2 + -4*x3 === -3
               | 3*x3 >= 5)) |
          ((5*x1 + -5*x2 + 3*x4 < -2 &
            !(2*x1 + -3*x2 + -5*x4 === 5)) |
          -3*x1 + 3*x3 + -4*x4 <= -5 |
          (5*x1 + 5*x2 + -5*x3 + 1*x4 === -2 &
            -3*x2 + 3*x3 + -2*x4 === 0 & (-1*x1 + -2*x2 <= 3 &
            !(-4*x1 + -2*x2 + -4*x4 === 2))))),
          x1 + x2 + x3 + x4 >= 0,
          sel))
    }

    {
      val a1 = i(new ConstantTerm ("a1"))
      val b1 = i(new ConstantTerm ("b1"))
      val a = i(new ConstantTerm ("a"))
      val b = i(new ConstantTerm ("b"))
      val ap = i(new ConstantTerm ("ap"))
      val bp = i(new ConstantTerm ("bp"))
      val iv = i(new ConstantTerm ("iv"))
      val jv = i(new ConstantTerm ("jv"))

      // ex(iv === _*2) says iv is even, with _ standing for the bound variable.
      println("Explanations: " +
        GarrorioDillig((ex(iv === _*2)) &
          a1 === a + 1 &
          b1 === b + jv - 1 &
          (a1 === b1 ==> (ap === bp)),
          a === b ==> (ap === bp),
          sel))
    }

    {
      val Init0 = i(new ConstantTerm ("Init0"))
      val Init1 = i(new ConstantTerm ("Init1"))
      val Init2 = i(new ConstantTerm ("Init2"))
      val Init3 = i(new ConstantTerm ("Init3"))
      val Init4 = i(new ConstantTerm ("Init4"))
      val Init5 = i(new ConstantTerm ("Init5"))
      val P0 = i(new ConstantTerm ("P0"))
      val P1 = i(new ConstantTerm ("P1"))
      val P2 = i(new ConstantTerm ("P2"))
      val P3 = i(new ConstantTerm ("P3"))
      val P4 = i(new ConstantTerm ("P4"))
      val P5 = i(new ConstantTerm ("P5"))
      val P6 = i(new ConstantTerm ("P6"))
      val F0 = i(new ConstantTerm ("F0"))
      val F1 = i(new ConstantTerm ("F1"))
      val F2 = i(new ConstantTerm ("F2"))
      val F3 = i(new ConstantTerm ("F3"))
      val F4 = i(new ConstantTerm ("F4"))
      val F5 = i(new ConstantTerm ("F5"))

      // All P constants are avoided, so explanations can only speak about the Init and F
      // constants.
      println("Explanations: " +
        GarrorioDillig(true &

          Init0 === P0 &
          Init1 === P1 &
          Init2 === P4 &
          Init3 === P5 &
          Init4 === P6 &

          F0 === P0 &
          F1 === P1 &
          F2 === P4 &
          F3 === P5 &
          F4 === P2 &
          F5 === P3 &

          (Init1 === 0 | Init4 === 0) &
          (F5 === 0 | !(F1 === 0)),
          P6 === 0, (for (IConstant(c) <- List(P0, P1, P4, P5, P6, P2, P3))
          yield c), List(),
          sel))
    }
  }
}

object GarrorioDillig {
  import IExpression._

  /**
   * MaxCard keeps only the largest eliminable sets; AllMax and AllMaxUnreduced enumerate maximal
   * sets and differ only in how each result is simplified.
   */
  object Selection extends Enumeration {
    val MaxCard, AllMax, AllMaxUnreduced = Value
  }

  /**
   * Convenience overloads; the missing avoid lists default to empty and the selection to MaxCard.
   */
  def apply(axioms : IFormula, hypothesis : IFormula) : Seq[IFormula] =
    apply(axioms, hypothesis, List(), List(), Selection.MaxCard)
  def apply(axioms : IFormula, hypothesis : IFormula,
            selection : Selection.Value) : Seq[IFormula] =
    apply(axioms, hypothesis, List(), List(), selection)
  def apply(axioms : IFormula, hypothesis : IFormula,
            constsToAvoid : Seq[ConstantTerm],
            predsToAvoid : Seq[Predicate]) : Seq[IFormula] =
    apply(axioms, hypothesis, constsToAvoid, predsToAvoid, Selection.MaxCard)

  def apply(axioms : IFormula, hypothesis : IFormula,
            constsToAvoid : Seq[ConstantTerm],
            predsToAvoid : Seq[Predicate],
            selection : Selection.Value) : Seq[IFormula] = {
    import ap.parser.IFunApp
    import scala.collection.mutable.{HashMap => MHashMap}
    import ap.util.Seqs.disjointSeq
    import ap.parser.CollectingVisitor

    // abstract over function applications and nullary predicates
    val termAbstractions = new MHashMap[IFunApp, ConstantTerm]
    // Each nullary predicate maps to the constant standing for it; addConstsToAvoid collects
    // abstraction constants that must be avoided as well.
    val bVarAbstractions = new MHashMap[Predicate, ConstantTerm]
    val addConstsToAvoid = new ArrayBuffer[ConstantTerm]

    val abstractingVisitor = new CollectingVisitor[Unit, IExpression] {
      override def preVisit(t : IExpression,
                            arg : Unit) : PreVisitResult = t match {
        case t : IFunApp => {
          // getOrElseUpdate gives equal applications the same constant; the size is read before
          // insertion, so names run c0, c1, and so on.
          val newConst = termAbstractions.getOrElseUpdate(t, {
                                                            val newConst =
                                                              new ConstantTerm ("c" + termAbstractions.size)

                                                            // do we have to ensure later that the value of
                                                            // the term is irrelevant?
                                                            if (!disjointSeq(SymbolCollector constants t,
                                                                             constsToAvoid) ||
                                                                !disjointSeq(SymbolCollector nullaryPredicates t,
                                                                             predsToAvoid))
                                                              // An application mentioning an avoided symbol must
                                                              // itself be avoided; for example, with z avoided,
                                                              // f(z) becomes c0 and c0 joins the list.
                                                              addConstsToAvoid += newConst

                                                            newConst
                                                          })
          // ShortCutResult replaces the whole application without visiting its subterms, so
          // f(f(x)) becomes a single constant.
          ShortCutResult(newConst)
        }
        // A true atom p is encoded as its constant being zero; the de-abstraction below relies on
        // this encoding.
        case IAtom(p, Seq()) => {
          val newConst = bVarAbstractions.getOrElseUpdate(p, {
                                                            val newConst =
                                                              new ConstantTerm ("p" + bVarAbstractions.size)

                                                            if (predsToAvoid contains p)
                                                              addConstsToAvoid += newConst

                                                            newConst
                                                          })
          ShortCutResult(eqZero(newConst))
        }
        // Predicates with arguments have no abstraction and are rejected.
        case IAtom(_, _) =>
          throw new Exception
        case _ =>
          KeepArg
      }

      def postVisit(t : IExpression,
                    arg : Unit, subres : Seq[IExpression]) : IExpression =
        // Rebuilds the node from its possibly replaced children.
        t update subres
    }

    // Both formulas go through the same visitor, so a term shared by axioms and hypothesis gets
    // one constant.
    val cleanAxioms = abstractingVisitor.visit(axioms, ()).asInstanceOf[IFormula]
    val cleanHypothesis = abstractingVisitor.visit(hypothesis, ()).asInstanceOf[IFormula]

    val cleanExplanations = SimpleAPI.withProver { p =>
      import p._

      val allConstants =
        // Collects every constant, including the fresh abstraction constants, in a sorted order.
        SymbolCollector constantsSorted (cleanAxioms & cleanHypothesis)
      val toAvoid =
        constsToAvoid ++ addConstsToAvoid
      val (first, second) =
        allConstants partition toAvoid.toSet
      // Constants to avoid are declared after all others, matching the class's assertion that they
      // are maximal in the prover's term order.
      addConstants(second)
      addConstants(first)

      // Runs the Conjunction-level search in this prover and converts each result back to input
      // syntax.
      for (r <- apply(asConjunction(cleanAxioms), asConjunction(cleanHypothesis),
                      toAvoid, selection, p))
      yield (Internal2InputAbsy(r))
    }

    // Inverse maps from abstraction constants back to the terms and predicates they replaced.
    val termDeAbstractions = (for ((t, c) <- termAbstractions.iterator) yield (c, t)).toMap
    val bVarDeAbstractions = (for ((p, c) <- bVarAbstractions.iterator) yield (c, p)).toMap

    val deAbstractingVisitor = new CollectingVisitor[Unit, IExpression] {
      override def preVisit(t : IExpression,
                            arg : Unit) : PreVisitResult = t match {
        // c = 0 for a predicate constant turns back into the atom p.
        case IIntFormula(IIntRelation.EqZero,
                         IConstant(c))
            if (bVarDeAbstractions contains c) =>
          ShortCutResult(bVarDeAbstractions(c)())
        case IConstant(c) if (termDeAbstractions contains c) =>
          ShortCutResult(termDeAbstractions(c))
        case IConstant(c) if (bVarDeAbstractions contains c) =>
          // A predicate constant outside an equation with zero becomes ite(p, 0, 1), consistent
          // with p true meaning the constant is 0.
          ShortCutResult(ite(bVarDeAbstractions(c)(), 0, 1))
        case _ =>
          KeepArg
      }

      def postVisit(t : IExpression,
                    arg : Unit, subres : Seq[IExpression]) : IExpression =
        t update subres
    }

    // Each explanation is de-abstracted separately; results keep the order the search produced
    // them in.
    for (e <- cleanExplanations)
    yield deAbstractingVisitor.visit(e, ()).asInstanceOf[IFormula]
  }

  /**
   * Works on internal conjunctions in an existing prover; its constants must already be declared,
   * as the front end does.
   */
  def apply(axioms : Conjunction, hypothesis : Conjunction,
            constsToAvoid : Seq[ConstantTerm],
            selection : Selection.Value,
            p : ap.SimpleAPI) : Seq[Conjunction] = {
    import p._

    // some quick checks whether abduction is trivial
    if (scope {
          // Valid means the axioms alone imply the hypothesis, so TRUE explains it.
          addAssertion(axioms)
          addConclusion(hypothesis)
          ??? == ProverStatus.Valid
        }) {
      // then "true" is a valid explanation
      return List(Conjunction.TRUE)
    }

    if (scope {
          // If the axioms contradict the hypothesis, no formula consistent with the axioms can
          // imply it, so FALSE is returned.
          addAssertion(axioms)
          addAssertion(hypothesis)
          ??? == ProverStatus.Unsat
        }) {
      // then "false" is a valid explanation
      return List(Conjunction.FALSE)
    }

    // The constructor performs the whole search; result is read afterwards.
    new GarrorioDillig(axioms, hypothesis,
                       constsToAvoid, selection, p).result
  }

}

////////////////////////////////////////////////////////////////////////////////

class GarrorioDillig(axioms : Conjunction, hypothesis : Conjunction,
                     constsToAvoid : Seq[ConstantTerm],
                     selection : GarrorioDillig.Selection.Value,
                     p : ap.SimpleAPI) {

  import GarrorioDillig.Selection
  import ap.terfor.TerForConvenience._
  import ap.util.Seqs
  import ap.terfor.conjunctions.ReduceWithConjunction
  import p.{scope, addAssertion, addConclusion, ???}

  /**
   * The term order comes from the prover, and the assertion checks the precondition the front end
   * sets up by declaring avoided constants last.
   */
  implicit private val order = p.order
  assert(order constantsAreMaximal (constsToAvoid.toSet))

  //////////////////////////////////////////////////////////////////////////////
  // First build an implication, which has to be quantified in an
  // appropriate way

  private val implication =
    // With constants to avoid, quantifying them universally and eliminating the quantifier yields
    // an implication free of them; for axioms x = y, hypothesis y > 0 and y avoided, this gives
    // roughly x > 0.
    if (constsToAvoid.isEmpty)
      axioms ==> hypothesis
    else
      heuristicallyElimQuans(
        forall(constsToAvoid, axioms ==> hypothesis))

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Heuristically simplify a quantified conjunction of Presburger arithmetic
   * formulas
   */
  private def heuristicallyElimQuans(c : Conjunction) : Conjunction =
    // Quantifier elimination that also tolerates predicates in the formula.
    PresburgerTools elimQuantifiersWithPreds c

  /**
   * Candidate constants in term order; maxVarSets holds the eliminable sets found so far and is
   * filled by the search methods.
   */
  private val allConstants : Seq[ConstantTerm] = order sort implication.constants
  private var maxVarSets : ArrayBuffer[Seq[ConstantTerm]] = new ArrayBuffer

  //////////////////////////////////////////////////////////////////////////////

  private def maxMusSize : Int = maxVarSets.headOption match {
    // In MaxCard mode every stored set has the same size, so the head gives the current maximum.
    case Some(m) => m.size
    case None => 0
  }

  /**
   * Does the first set of eliminated constants contain the second one?
   */
  private def subsumes(big : Seq[ConstantTerm], small : Seq[ConstantTerm]) : Boolean =
    (small.size <= big.size) && (small forall big.toSet)

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Search for sets of constants of maximum cardinality that can be
   * eliminated from <code>quanImplication</code> while keeping it consistent
   * with the axioms; <code>chosenElims</code> are the constants that were
   * eliminated so far.
   */
  private def findMusCard(quanImplication : Conjunction,
                          elimCandidates : Seq[ConstantTerm],
                          chosenElims : List[ConstantTerm]) : Unit = {
    // Branch and bound: with 1 candidate and 1 chosen while the best set has 3 elements, this
    // branch cannot reach 3 and stops.
    if (elimCandidates.size + chosenElims.size < maxMusSize)
      return

    if (!elimCandidates.isEmpty) {
      // can we eliminate one further variable?
      val nextVar = elimCandidates.head
      val newQuanImplication =
        // Universally quantifying nextVar and eliminating the quantifier strengthens the
        // implication; the prover then checks it against the axioms.
        heuristicallyElimQuans(forall(nextVar, quanImplication))
      if (scope {
            addAssertion(axioms)
            addAssertion(newQuanImplication)
            ??? == ProverStatus.Sat
          }) {
        val (newElimCandidates, eliminated) =
          // Besides nextVar, elimination may drop other constants; all dropped ones count as
          // eliminated. For instance, eliminating a may also remove b.
          elimCandidates partition newQuanImplication.constants
        findMusCard(newQuanImplication, newElimCandidates,
                    eliminated.toList ::: chosenElims)
      }

      // Runs even after a success, so sets of equal size that leave out nextVar are found too.
      findMusCard(quanImplication, elimCandidates filterNot (_ == nextVar),
                  chosenElims)
    } else {
      // The prune at the top guarantees chosenElims is at least as large as the stored sets here.
      if (chosenElims.size > maxMusSize) {
        // we can prune all smaller subsets found so far
        maxVarSets.clear
      }
      maxVarSets += chosenElims
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Search for maximal sets of constants that can be eliminated from
   * <code>quanImplication</code> while keeping it consistent with the
   * axioms.
   */
  private def findMusMax(quanImplication : Conjunction,
                         elimCandidates : Seq[ConstantTerm]) : Unit =
    // Same recursion as findMusCard without the size bound; at a leaf the eliminated set is read
    // off the implication's constants.
    if (!elimCandidates.isEmpty) {
      // can we eliminate one further variable?
      val nextVar = elimCandidates.head
      val newQuanImplication =
        heuristicallyElimQuans(forall(nextVar, quanImplication))
      if (scope {
            addAssertion(axioms)
            addAssertion(newQuanImplication)
            ??? == ProverStatus.Sat
          }) {
        // Keeps only the candidates that still occur after elimination.
        val newElimCandidates = elimCandidates filter newQuanImplication.constants
        findMusMax(newQuanImplication, newElimCandidates)
      }

      findMusMax(quanImplication, elimCandidates filterNot (_ == nextVar))
    } else {
      // did we find something which is more general than all existing
      // solutions?

      val chosenElims = allConstants filterNot quanImplication.constants

      // A found set that already contains this one makes it redundant.
      if (maxVarSets exists { x => subsumes(x, chosenElims) }) {
        // nothing
      } else {
        // Drops stored sets that the new set contains, so only maximal sets remain.
        val remaining = maxVarSets filterNot { x => subsumes(chosenElims, x) }
        if (remaining.size < maxVarSets.size) {
          maxVarSets.clear
          maxVarSets ++= remaining
        }
        maxVarSets += chosenElims
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Search for maximal sets of eliminable constants, trying sets that are
   * incomparable to the ones found so far.
   */
  private def findMusMax2(quanImplication : Conjunction,
                          elimCandidates : Seq[ConstantTerm]) : Unit = {
    // Sets whose joint elimination made the implication inconsistent with the axioms.
    val infeasibleSets = new ArrayBuffer[Seq[ConstantTerm]]

    var changed = true

    while (changed) {
      changed = false

      // The enumeration restarts after every new set, since it depends on the sets found so far.
      val it = findIncomparables(elimCandidates)
      while (!changed && it.hasNext) {
        val s = it.next
        // A superset of an infeasible set gives a stronger universal formula, so it cannot be
        // consistent either and is skipped.
        if (!infeasibleSets.exists(_ forall s.toSet)) {
          val newImplication =
            heuristicallyElimQuans(forall(s, quanImplication))
          if (scope {
                addAssertion(axioms)
                addAssertion(newImplication)
                ??? == ProverStatus.Sat
              }) {
            // we can continue the search with this set of constants
            val abduction =
              // Greedily extends a feasible seed to a set that cannot grow further along the
              // candidate order.
              maximiseElimination(newImplication,
                                  elimCandidates filter newImplication.constants)
            // The recorded set is every candidate absent from the extended implication.
            maxVarSets += (elimCandidates filterNot abduction.constants)
            changed = true
          } else {
            // we have to try another set
            infeasibleSets += s
          }
        }
      }
    }
  }

  /**
   * Enumerate sets of constants that are not contained in any set found
   * so far.
   */
  private def findIncomparables(elimCandidates : Seq[ConstantTerm])
                               : Iterator[Seq[ConstantTerm]] = {
    // Seeded with the found sets so that any set containing one of them is pruned.
    val returnedSets = new ArrayBuffer[Seq[ConstantTerm]]
    returnedSets ++= maxVarSets

    val sortedRemVarSets =
      ((for (s <- maxVarSets) yield (elimCandidates filterNot s.toSet)) sortBy (_.size)).toList

    def incomparablesHelp(currentSet : Set[ConstantTerm],
                          remVarSets : List[Seq[ConstantTerm]])
                         : Iterator[Seq[ConstantTerm]] = {
      // Prunes supersets of found sets and of sets already enumerated in this round.
      if (returnedSets exists (_ forall currentSet)) {
        // nothing
        Iterator.empty
      } else {
        remVarSets match {
          case List() =>
            // A complete set meets every complement, so no found set contains it; for example,
            // with candidates [a, b, c] and found set [a, b], only [c] is produced.
            Iterator.single(elimCandidates filter currentSet)
          case varSet :: rem =>
            // Already meeting this complement, so no new constant is needed.
            if (!Seqs.disjointSeq(currentSet, varSet)) {
              // the current set already contains one of these variables
              incomparablesHelp(currentSet, rem)
            } else {
              // we have to choose one of the new variables to be included
              // into the set
              for (v <- varSet.iterator;
                   r <- incomparablesHelp(currentSet + v, rem))
              yield r
            }
        }
      }
    }

    // Each set is recorded as it is consumed, so later sets that contain it are pruned lazily.
    for (r <- incomparablesHelp(Set(), sortedRemVarSets)) yield {
      returnedSets += r
      r
    }
  }

  /**
   * Greedily eliminate as many of the candidate constants as possible.
   */
  private def maximiseElimination(quanImplication : Conjunction,
                                  elimCandidates : Seq[ConstantTerm])
                                : Conjunction = {
    var conjunction = quanImplication
    var remCands = elimCandidates.toList

    while (!remCands.isEmpty) {
      val nextVar :: rem = remCands
      remCands = rem

      // Candidates that vanished during earlier eliminations are skipped.
      if (conjunction.constants contains nextVar) {
        val newImplication =
          heuristicallyElimQuans(forall(nextVar, conjunction))
        // A candidate is kept eliminated only if the stronger implication stays consistent with
        // the axioms; otherwise it is skipped.
        if (scope {
              addAssertion(axioms)
              addAssertion(newImplication)
              ??? == ProverStatus.Sat
            }) {
          // we can continue the search with this set of constants
          conjunction = newImplication
        }
      }
    }

    conjunction
  }

  //////////////////////////////////////////////////////////////////////////////

  if (constsToAvoid.isEmpty ||
      scope { addAssertion(axioms)
              addAssertion(implication)
              ??? == ProverStatus.Sat }) {
    // Runs in the constructor, after allConstants and maxVarSets are initialised; if the guard
    // fails, nothing is searched and result is empty.
    selection match {
      case Selection.MaxCard =>
        findMusCard(implication, allConstants, List())
      case Selection.AllMax | Selection.AllMaxUnreduced =>
        findMusMax2(implication, allConstants)
    }
  }

  val result = (for (l <- maxVarSets) yield {
    // An empty set with a hypothesis free of avoided constants makes the hypothesis itself the
    // explanation.
    val rawResult = if (l.isEmpty && Seqs.disjointSeq(hypothesis.constants, constsToAvoid)) {
      hypothesis
    } else {
      // Eliminating the chosen set from the implication gives the explanation for that set.
      PresburgerTools elimQuantifiersWithPreds (forall(l, implication))
    }

    // MaxCard and AllMax simplify each result relative to the axioms.
    selection match {
      case Selection.MaxCard | Selection.AllMax =>
        // simplify the result
        ReduceWithConjunction(axioms, order)(rawResult)
      case Selection.AllMaxUnreduced => {
        // The unreduced mode first simplifies alone; if no quantifiers remain, it drops only the
        // conjuncts the axioms already imply.
        val red = ReduceWithConjunction(Conjunction.TRUE, order)(rawResult)

        if (red.quans.isEmpty) {
          val reducer = ReduceWithConjunction(axioms, order)
          Conjunction.conj(
            for (c <- red.iterator; if !reducer(c).isTrue) yield c, order)
        } else {
          red
        }
      }
    }
  }).toList.distinct

  // Checks every result: with the axioms it must imply the hypothesis and stay satisfiable.
  assert(result forall {
           r => scope {
                  addAssertion(axioms)
                  addAssertion(r)
                  addConclusion(hypothesis)
                  ??? == ProverStatus.Valid
                } &&
                scope {
                  addAssertion(axioms)
                  addAssertion(r)
                  ??? == ProverStatus.Sat
                }
         })

}
