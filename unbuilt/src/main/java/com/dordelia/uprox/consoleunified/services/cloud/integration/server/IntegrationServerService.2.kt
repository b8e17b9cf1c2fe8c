/*
 * Wraps calls to an external integration server for creating, updating, reading, linking and
 * rolling back payments. Each public method builds a request body or query parameter and passes it
 * to perform, which adds JSON content type and a bearer token, sends the request, decodes the
 * reply into a ServerResponse and checks it for an error. Most methods use the configured url,
 * while the emergency payment path goes through performWithReservedInstance and its two fixed
 * hosts. The HTTP client is held as a Lazy and is only built on the first request.
 */
package com.dordelia.uprox.consoleunified.services.cloud.integration.server

import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.CoroutineScope
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Service

/**
 * The bean is only created when maks.integration.server.on is "true", so anything injecting
 * IIntegrationServerService needs another implementation when the property is off.
 */
@Service
@ConditionalOnProperty(name = ["maks.integration.server.on"], havingValue = "true")
class IntegrationServerService(
    @Value("\${maks.integration.server.token}")
    internal val token: String,
    @Value("\${maks.integration.server.url}")
    internal val url: String,
    internal val log: KLogger,
    internal val httpClient: Lazy<HttpClient>,
) : IIntegrationServerService, CoroutineScope {

    override suspend fun createPayment(phoneDID: ClientPhoneDID, payment: TPayment): String {
        val req = payment.buildPaymentRequest(phoneDID)
        val resp: ServerResponse<CreatePaymentResponse> = perform(url, HttpMethod.Post, "create-payment") {
            setBody(req)
        }
        val respData = resp.data
        // A reply whose data or id is null is turned into a ServerError, so callers get either a
        // non-null id or an exception.
        return respData?.id ?: throw IntegrationServerError.ServerError("Empty data in response")
    }

    override suspend fun createPaymentForEmergency(payment: TPayment): TPaymentResponse {
        val req = payment.buildPaymentRequestForEmergency()
        // Unlike the other calls, this one ignores the configured url and uses the fixed primary
        // and secondary hosts.
        val resp: ServerResponse<CreatePaymengForEmergencyResponse> = performWithReservedInstance(HttpMethod.Post, "create-payment-of-emergency") {
            setBody(req)
        }
        val createPaymentResponse = resp.data
        // The err flag overrides any status in the data: with err true the status is Unknown even
        // if data carries one, and with err false a missing data or status also gives Unknown.
        val errorStatus = if (resp.err) {
            PaymentStatus.Unknown.status
        } else createPaymentResponse?.status ?: PaymentStatus.Unknown.status
        // A missing id becomes an empty string instead of an exception, so callers must check for
        // "" themselves.
        val id = createPaymentResponse?.id?:  ""
        return TPaymentResponse(id, errorStatus, "")
    }

    override suspend fun createTwilioPayment(
        phoneDID: ClientPhoneDID,
        phoneTo: String,
        minuteLimit: Int,
    ): String {
        // The request takes the country and the number from the DID, plus the caller's target
        // number and minute limit.
        val req = TwilioPayment(
            country = phoneDID.countryIso,
            phoneFrom = phoneDID.didNumber,
            phoneTo = phoneTo,
            minuteLimit = minuteLimit
        )
        val resp: ServerResponse<CreatePaymentResponse> = perform(url, HttpMethod.Post, "create-twilio-payment") {
            setBody(req)
        }
        val respData = resp.data
        return respData?.id ?: throw IntegrationServerError.ServerError("Empty data in response")
    }

    override suspend fun updatePayment(payment: TPayment): String {
        return update(payment, "update-payment")
    }

    override suspend fun updateCCPayment(payment: TPayment): String {
        return update(payment, "update-call-center-payment")
    }

    override suspend fun getPayments(paymentId: String): TPayment {
        val resp: ServerResponse<TPayment> = perform(url, HttpMethod.Get, "get-payment") {
            // The id travels as a query parameter on a GET, so no body is set.
            parameter("paymentId", paymentId)
        }
        return resp.data ?: throw IntegrationServerError.ServerError("Empty data in response")
    }

    override suspend fun linkPaymentsToCalls(paymentsId: List<String>): String {
        // The type is Unit because only msg is read from the reply, and a null msg is turned into
        // a ServerError.
        val resp = perform<Unit>(url, HttpMethod.Post, "link-payments-to-calls") {
            setBody(
                LinkPaymentRequest(paymentsId)
            )
        }
        return resp.msg ?: throw IntegrationServerError.ServerError("Empty message in response")
    }

    override suspend fun rollBackPayments(paymentsId: List<String>): String {
        val resp = perform<Unit>(url, HttpMethod.Post, "rollback-payments") {
            setBody(
                RollbackPaymentRequest(paymentsId)
            )
        }
        return resp.msg ?: throw IntegrationServerError.ServerError("Empty message in response")
    }

    private suspend inline fun <reified R> perform(
        serverUrl: String,
        requestMethod: HttpMethod,
        path: String,
        addParameters: HttpRequestBuilder.() -> Unit = {},
    ): ServerResponse<R> {
        try {
            // This check sits inside the try, but neither catch below matches ServerError, so it
            // reaches the caller unchanged.
            if (token.isEmpty()) throw IntegrationServerError.ServerError("empty integration token")
            val statement = httpClient.value.prepareRequest("${serverUrl}:8443/$path") {
                method = requestMethod
                contentType(ContentType.Application.Json)
                // The caller's block runs after the content type is set and before the
                // Authorization header is added.
                addParameters()
                headers {
                    append("Authorization", "Bearer ${token}")
                }
            }
            val resp = statement.execute()
            log(resp)
            val res = resp.body<ServerResponse<R>>()
            log(path, res)
            // The decoded response is checked for a server-side error before it is returned.
            res.handleExceptionIfPresent()
            return res
        } catch (ex: NoTransformationFoundException) {
            log.error(ex) { "Failure on integration request: error on conversion data" }
            throw IntegrationServerError.WrongResponse(" can't convert response")
        } catch (ex: JsonConvertException) {
            log.error(ex) { "Failure on integration request: error on conversion data" }
            throw IntegrationServerError.WrongResponse(" can't convert response")
        }
    }

    // Any failure on the main host retries the same request on the secondary host.
    private suspend inline fun <reified R> performWithReservedInstance(
        requestMethod: HttpMethod,
        path: String,
        addParameters: HttpRequestBuilder.() -> Unit = {},
    ): ServerResponse<R> {
        try {
            return perform("https://integration.vendor.example", requestMethod, path, addParameters)
        } catch (ex: Exception) {
            // The catch takes any Exception from the first host, including the empty-token and
            // WrongResponse errors. A failure on the second host goes to the caller.
            return perform("https://integration-secondary.vendor.example", requestMethod, path, addParameters)
        }
    }

}
