/*
 * Declares the service's OpenAPI description for Spring. A class-level annotation declares an
 * API-key security scheme read from the Authorization header. One bean method assembles the title,
 * description and version, an empty components section, and ten named tags built through a small
 * helper.
 */
package com.dordelia.uprox.consoleunified.config.swagger;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.tags.Tag;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;

/**
 * Operations that require this scheme refer to it by the name ApiKeyAuth. Because the type is API
 * key rather than HTTP bearer, the Authorization header value is sent exactly as entered.
 */
@Configuration
@SecurityScheme(
        name = "ApiKeyAuth",
        type = SecuritySchemeType.APIKEY,
        in = SecuritySchemeIn.HEADER,
        paramName = "Authorization"
)
public class OpenApiConfig {

    /**
     * These are compile-time constants, so annotation attributes can use them as well as the bean
     * below. Changing one renames the tag everywhere it is used.
     */
    public static final String LOGIN_TAG = "login";
    public static final String BLACK_LIST_TAG = "black_list";
    public static final String BACK_COMMANDS_TAG = "back_commands";
    public static final String CLOUD_COMMANDS_TAG = "cloud_commands";
    public static final String SERVER_STATUS_TAG = "server_status";
    public static final String SETTINGS_TAG = "settings";
    public static final String EVENTS_TAG = "events";
    public static final String PANELS_INFO_TAG = "panels_info";
    public static final String SERVER_UTILS_TAG = "server_utils";
    public static final String PICTURES_TAG = "pictures";


    @Bean
    public OpenAPI customOpenAPI() {

        Info info = new Info()
                .title("UPROX Console application")
                .description("Console application work with UProx security devices and third party software.")
                .version("1.0.0");

        // Tags appear in the order they are added here, which is not the declaration order:
        // settings comes after server_utils. Components starts empty because the security scheme
        // comes from the class annotation.
        return new OpenAPI()
                .components(new Components())
                .addTagsItem(createTag(LOGIN_TAG,
                        "A set of methods to authorize (log in) to the server and obtain JWT token for further work with API"))
                .addTagsItem(createTag(BLACK_LIST_TAG,
                        "Black list by account operations. Allow to block some accounts and do not process events from devices."))
                .addTagsItem(createTag(BACK_COMMANDS_TAG, "Controller that send commands to devices"))
                .addTagsItem(createTag(CLOUD_COMMANDS_TAG, "Controller that send commands to cloud"))
                .addTagsItem(createTag(SERVER_STATUS_TAG, "Server status information"))
                .addTagsItem(createTag(EVENTS_TAG, "Events API"))
                .addTagsItem(createTag(PANELS_INFO_TAG, "Get panels information"))
                .addTagsItem(createTag(SERVER_UTILS_TAG, "Server utility"))
                .addTagsItem(createTag(SETTINGS_TAG, "Work with application settings"))
                .addTagsItem(createTag(PICTURES_TAG, "Work with pictures"))
                .info(info);
    }

    private Tag createTag(@NonNull String name, @NonNull String description) {
        final Tag tag = new Tag();
        tag.setName(name);
        tag.setDescription(description);
        return tag;
    }

}
