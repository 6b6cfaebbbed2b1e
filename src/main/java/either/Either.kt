package either

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/**
 * A result that is either a failure ([Left]) or a value ([Right]).
 */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()

    val isLeft: Boolean get() = this is Left
    val isRight: Boolean get() = this is Right

    fun <T> fold(error: (L) -> T, success: (R) -> T): T = when (this) {
        is Left -> error(value)
        is Right -> success(value)
    }

    fun handle(success: (R) -> Unit, error: (L) -> Unit) = fold(error, success)
}

fun <L, R> Either<L, R>.fromRight(): R? = (this as? Either.Right)?.value

fun <L, R> Either<L, R>.fromLeft(): L? = (this as? Either.Left)?.value

fun <L, R, T> Either<L, R>.map(transform: (R) -> T): Either<L, T> = when (this) {
    is Either.Left -> this
    is Either.Right -> Either.Right(transform(value))
}

fun Throwable.toBasicError() = BasicError(this)

@Suppress("UNCHECKED_CAST")
fun <L, R> Throwable.toFailure(): Either<L, R> = Either.Left(toBasicError() as L)

/** The value, or the failure thrown (a Throwable as it is, anything else wrapped). */
fun <L, R> Either<L, R>.getOrThrow(): R = when (this) {
    is Either.Right -> value
    is Either.Left -> throw (value as? Throwable ?: IllegalStateException(value.toString()))
}

/** Whichever side holds a value. */
fun Either<*, *>._unsafeGetEither(): Any? = fold({ it }, { it })

/** The call run on the io threads, its answer on the main thread: a value as a Right, a failure as a Left. */
fun <T : Any> Single<T>.answerOnMain(): Observable<Either<BasicError, T>> =
    map<Either<BasicError, T>> { Either.Right(it) }.onErrorReturn { Either.Left(BasicError(it)) }
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable()
